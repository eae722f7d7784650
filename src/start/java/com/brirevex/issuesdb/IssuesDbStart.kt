package com.brirevex.issuesdb

import android.graphics.Bitmap
import android.os.Handler
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.brirevex.issuesdb.stubs.IssuesWebsite
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * The app's start on this machine: `mvn -q test -Dtest=IssuesDbStart`. Robolectric hosts the
 * app (IssuesDbRunner), the website's stand-in from stubs/ serves on IssuesApi's address, and
 * the real MainActivity is launched; the list screen's text is printed and a picture of it is
 * written to target/issues-list.png.
 */
@RunWith(IssuesDbRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class IssuesDbStart {
    @get:Rule(order = 0)
    val website = WebsiteRule()

    @get:Rule(order = 1)
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        app.waitUntil(20_000) { app.onAllNodes(hasTestTag("issue_row")).fetchSemanticsNodes().isNotEmpty() }
        app.waitForIdle()
        val texts = app.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        println(texts.joinToString("\n"))

        val window = app.activity.window
        val bitmap = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        PixelCopy.request(window, bitmap, {}, Handler(app.activity.mainLooper))
        ShadowLooper.idleMainLooper()
        File("target/issues-list.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/issues-list.png")
    }
}

/** Runs the website's stand-in around each test, so it serves before the app starts. */
class WebsiteRule : ExternalResource() {
    lateinit var server: IssuesWebsite

    override fun before() {
        server = IssuesWebsite.start()
    }

    override fun after() = server.stop()
}
