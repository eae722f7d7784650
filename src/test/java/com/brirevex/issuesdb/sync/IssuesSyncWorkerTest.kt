/*
 * Lets WorkManager run the one-time sync that start-up enqueued by faking a validated network in
 * Robolectric. It then checks the list after a sync that succeeds, and the retry after one that
 * can't reach the website.
 */
package com.brirevex.issuesdb.sync

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.brirevex.issuesdb.IssuesDbApplication
import com.brirevex.issuesdb.IssuesDbRunner
import com.brirevex.issuesdb.MainActivity
import com.brirevex.issuesdb.WebsiteRule
import com.brirevex.issuesdb.data.IssuesRepository
import com.brirevex.issuesdb.data.saveLocalIssue
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The one-time sync that the app's start enqueues, run by WorkManager once the network is up. */
@RunWith(IssuesDbRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class IssuesSyncWorkerTest {
    @get:Rule(order = 0)
    val website = WebsiteRule()

    @get:Rule(order = 1)
    val ui = createAndroidComposeRule<MainActivity>()

    /**
     * Matches any node containing the text, for up to twenty seconds.
     */
    private fun waitForText(text: String) =
        ui.waitUntil(20_000) { ui.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * WorkManager's network constraint wants a validated network, which Robolectric's isn't. The
     * periodic sync is cancelled first, so that only the one-time sync the list watches writes.
     */
    private fun connectAndAwaitSync(until: (WorkInfo) -> Boolean): WorkInfo {
        val work = WorkManager.getInstance(ui.activity)
        // Waiting on the cancel's result makes sure the periodic sync is gone before the network
        // comes up.
        work.cancelUniqueWork(IssuesSyncPolicy.UNIQUE_PERIODIC).result.get()
        val connectivity = ui.activity.getSystemService(ConnectivityManager::class.java)!!
        val network = connectivity.activeNetwork!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities)
        // The registered callbacks are also called, so WorkManager's listeners hear of the changed
        // capabilities.
        shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(network, capabilities) }
        var info: WorkInfo? = null
        ui.waitUntil(20_000) {
            ui.waitForIdle() // WorkManager starts the worker on the main looper
            // single fails if the unique name holds anything but one work item.
            info = work.getWorkInfosForUniqueWork(IssuesSyncPolicy.UNIQUE_ONCE).get().single()
            // The predicate decides when to stop waiting, such as on a finished run or a retry.
            until(info!!)
        }
        return info!!
    }

    @Test
    fun backgroundSyncSucceedsAndTheListReloadsWithItsConflicts() {
        waitForText("Live from the website")
        val app = ui.activity.application as IssuesDbApplication
        val repo = IssuesRepository(app.api, app.database)
        runBlocking { repo.saveLocalIssue(repo.getById(1).copy(comments = "Mine")) }
        app.api.save(app.api.getById(1).copy(comments = "Theirs"))
        // Saving a copy of issue 2 with id 0 and a new title gives the website an issue the phone
        // has never pulled.
        app.api.save(app.api.getById(2).copy(issueId = 0, title = "Projector flickers"))

        connectAndAwaitSync { it.state == WorkInfo.State.SUCCEEDED }
        waitForText("Projector flickers")
        ui.onNodeWithText("Website has a newer copy", substring = true).assertIsDisplayed()
        // Issue 1's local edit meets the website's newer copy, so the reloaded list shows one
        // conflict.
        ui.onNodeWithText("Conflicts: 1").assertIsDisplayed()
    }

    @Test
    fun backgroundSyncRetriesWhenTheWebsiteCantBeReached() {
        website.server.stop()
        val info = connectAndAwaitSync { it.runAttemptCount > 0 && it.state == WorkInfo.State.ENQUEUED }
        // One failed attempt sends the work back to ENQUEUED for a retry, not to FAILED.
        assertEquals(1, info.runAttemptCount)
    }
}
