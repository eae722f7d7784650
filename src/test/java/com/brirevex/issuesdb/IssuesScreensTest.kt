/*
 * Drives the real MainActivity through its list and detail screens against the website WebsiteRule
 * serves, then checks what is shown and what reached the database, WorkManager and the website.
 * The helpers either wait up to twenty seconds for text or click tagged nodes, and most tests
 * first wait for the start-up pull to show as live.
 */
package com.brirevex.issuesdb

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.work.WorkManager
import com.brirevex.issuesdb.data.IssuesRepository
import com.brirevex.issuesdb.data.OutboxRules
import com.brirevex.issuesdb.data.saveLocalIssue
import com.brirevex.issuesdb.sync.IssuesSyncPolicy
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The screens as a person uses them: MainActivity from the app's start, the website's stand-in behind it. */
@RunWith(IssuesDbRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class IssuesScreensTest {
    /**
     * Order 0 wraps the activity rule, so the website is serving before MainActivity launches and
     * stops only after it finishes.
     */
    @get:Rule(order = 0)
    val website = WebsiteRule()

    @get:Rule(order = 1)
    val ui = createAndroidComposeRule<MainActivity>()

    private val app get() = ui.activity.application as IssuesDbApplication
    /**
     * A new repository on each use, over the same api and database as the app, so direct edits
     * reach what the screens read.
     */
    private val repo get() = IssuesRepository(app.api, app.database)

    /**
     * Counts matches instead of asserting, so it returns false when nothing matches; any node
     * whose text contains the string counts.
     */
    private fun shown(text: String) = ui.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun waitForText(text: String) = ui.waitUntil(20_000) { shown(text) }

    private fun click(tag: String) = ui.onNodeWithTag(tag).performClick()

    /** The detail screen scrolls, so its buttons are brought into view first. */
    private fun clickInDetail(tag: String) = ui.onNodeWithTag(tag).performScrollTo().performClick()

    @Test
    fun startRecordsTheOpeningSchedulesSyncAndShowsTheWebsitesOpenIssues() {
        waitForText("Live from the website")
        ui.onNodeWithText("Open · High · due 2026-12-20").assertIsDisplayed()
        ui.onNodeWithText("Lookups: 3 statuses, 3 categories, 3 priorities").assertIsDisplayed()
        ui.onNodeWithText("Outbox: 0 pending").assertIsDisplayed()
        assertTrue(shown("Last pull: "))
        // Start-up writes an opened_at row to app_meta and enqueues exactly one periodic and one
        // one-time sync under their unique names.
        assertNotNull(runBlocking { app.database.appMetaDao().get("opened_at") })
        val work = WorkManager.getInstance(app)
        assertEquals(1, work.getWorkInfosForUniqueWork(IssuesSyncPolicy.UNIQUE_PERIODIC).get().size)
        assertEquals(1, work.getWorkInfosForUniqueWork(IssuesSyncPolicy.UNIQUE_ONCE).get().size)
    }

    @Test
    fun filterChipsSwitchBetweenOpenAndAllIssues() {
        waitForText("VPN drops every hour")
        // The closed issue is missing under the default open filter and appears, marked inactive,
        // only with all issues.
        assertTrue(!shown("Update the mail client"))
        click("filter_all")
        waitForText("Closed · Low · due 2026-10-15 · inactive")
        click("filter_open")
        // The list reloads asynchronously, so the test waits for the closed issue to disappear.
        ui.waitUntil(20_000) { !shown("Update the mail client") }
    }

    @Test
    fun refreshWithoutTheWebsiteKeepsTheCachedListAndSaysSo() {
        waitForText("Live from the website")
        // With the server stopped the refresh fails, but the cached rows stay and the source label
        // switches to the cache.
        website.server.stop()
        click("btn_refresh")
        waitForText("Can't reach the website")
        ui.onNodeWithText("Printer on floor 2 jams").assertIsDisplayed()
        ui.onNodeWithText("From the cache on this phone").assertIsDisplayed()
    }

    @Test
    fun anEditSavedOnThePhoneIsQueuedAndSentFromTheList() {
        waitForText("Live from the website")
        ui.onNodeWithText("VPN drops every hour").performClick()
        waitForText("Issue #2")
        // A single space is blank once trimmed, so the save is refused with the title message.
        ui.onNodeWithTag("field_title").performTextReplacement(" ")
        clickInDetail("btn_save_local")
        waitForText("Title is required")

        // Surrounding spaces are trimmed on save, so the website ends up with VPN drops hourly.
        ui.onNodeWithTag("field_title").performTextReplacement(" VPN drops hourly ")
        click("dropdown_Priority")
        ui.onNodeWithText("Low").performClick()
        clickInDetail("btn_save_local")
        waitForText("Saved on this phone")
        ui.onNodeWithText("Queued to send").assertExists()
        clickInDetail("btn_back")
        waitForText("In progress · Low · queued")

        click("btn_send_queued")
        waitForText("Sent 1 queued change(s)")
        ui.onNodeWithText("Outbox: 0 pending").assertIsDisplayed()
        val sent = app.api.getById(2)
        // Issue 2 starts at version 1 on the website, so one accepted send leaves it at version 2.
        assertEquals(Triple("VPN drops hourly", "Low", 2), Triple(sent.title, sent.priorityName, sent.version))
    }

    @Test
    fun aNewIssueLeftBlankIsDiscardedAndASavedOneIsListedAsLocal() {
        waitForText("Live from the website")
        click("btn_new")
        waitForText("New issue (on this phone)")
        clickInDetail("btn_back")
        // Backing out of an untouched draft discards it: minId stays 1, so no negative draft id is
        // left in the cache.
        ui.waitUntil(20_000) { shown("Printer on floor 2 jams") && !shown("(untitled)") }
        assertEquals(1, runBlocking { app.database.issueDao().minId() })

        click("btn_new")
        waitForText("New issue (on this phone)")
        ui.onNodeWithTag("field_title").performTextReplacement("Badge reader offline")
        clickInDetail("btn_save_local")
        waitForText("Saved on this phone")
        clickInDetail("btn_back")
        // A saved draft stays listed as queued and local only until a send gives it a website id.
        waitForText("Open · High · queued · local only")
    }

    private fun openConflict() {
        waitForText("Live from the website")
        // A dirty local edit at the phone's version, then a direct save that takes the website to
        // version 4, so opening the issue shows both copies.
        runBlocking { repo.saveLocalIssue(repo.getById(1).copy(comments = "Mine")) }
        app.api.save(app.api.getById(1).copy(comments = "Theirs"))
        ui.onNodeWithText("Printer on floor 2 jams").performClick()
        waitForText("The website has version 4 of this issue (comments: Theirs).")
    }

    @Test
    fun takingTheWebsitesCopySettlesTheConflict() {
        openConflict()
        click("btn_take_website")
        waitForText("Loaded the website copy onto this phone.")
        val stored = runBlocking { repo.getById(1) }
        assertEquals(Triple("Theirs", 4, false), Triple(stored.comments, stored.version, stored.dirty))
        // Taking the website copy leaves the row clean at version 4 with no outbox row in
        // conflict.
        assertEquals(0, runBlocking { app.database.outboxDao().countByStatus(OutboxRules.STATUS_CONFLICT) })
    }

    @Test
    fun keepingMineSendsItOnTopOfTheWebsitesVersion() {
        openConflict()
        click("btn_keep_mine")
        waitForText("Sent your copy")
        val sent = app.api.getById(1)
        // Keeping mine sends it against version 4, which the website stores as version 5.
        assertEquals("Mine" to 5, sent.comments to sent.version)
    }
}
