/*
 * Runs IssuesRepository over the app's own api and database against the website WebsiteRule
 * serves. Each test pulls first, then edits, pushes or syncs, and checks the cache, the outbox
 * rows and the website's versions.
 */
package com.brirevex.issuesdb.data

import androidx.test.core.app.ApplicationProvider
import com.brirevex.issuesdb.IssuesDbApplication
import com.brirevex.issuesdb.IssuesDbRunner
import com.brirevex.issuesdb.WebsiteRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The repository as the app joins it: its api and database, against the website's stand-in. */
@RunWith(IssuesDbRunner::class)
class IssuesRepositoryTest {
    @get:Rule
    val website = WebsiteRule()

    private val app = ApplicationProvider.getApplicationContext<IssuesDbApplication>()
    private val repo = IssuesRepository(app.api, app.database)
    private val outbox = app.database.outboxDao()

    @Test
    fun publicCallsPullReadAndPushTheCache() = runBlocking {
        val pulled = repo.pull(IssueFilter.OPEN)
        assertTrue(pulled.live)
        // The open filter returns issues 1 and 2; issue 3 appears only in the all-issues snapshot.
        assertEquals(listOf(1, 2), pulled.issues.map { it.issueId })
        assertEquals(listOf("Open", "In progress", "Closed"), pulled.lookups.statuses.map { it.name })

        val cached = repo.snapshot(IssueFilter.ALL)
        // snapshot reads the cache only, so it is not live but keeps the pull's time.
        assertFalse(cached.live)
        assertEquals(3, cached.issues.size)
        assertEquals(pulled.lastPullAt, cached.lastPullAt)

        repo.saveLocalIssue(repo.getById(2).copy(comments = "Rebooted the gateway"))
        assertEquals(PushReport(sent = 1), repo.pushPendingSnapshot())
        // Index 1 of the open list is issue 2, now carrying the pushed comment.
        assertEquals("Rebooted the gateway", repo.pullLockedSnapshot(IssueFilter.OPEN).issues[1].comments)
        assertEquals(2, app.api.getById(2).version)
    }

    @Test
    fun savingTrimsTheTitleFillsLookupNamesAndQueuesOneRowPerIssue() = runBlocking {
        repo.pull(IssueFilter.ALL)
        val blank = runCatching { repo.saveLocalIssue(repo.getById(1).copy(title = "  ")) }.exceptionOrNull()
        assertEquals("Title is required", blank?.message)

        // Status id 3 with a blank name gets Closed filled in from the lookups, and the title is
        // trimmed.
        val saved = repo.saveLocalIssue(repo.getById(1).copy(title = " Jams again ", statusId = 3, statusName = ""))
        repo.saveLocalIssue(saved.copy(comments = "Second edit"))
        assertEquals("Jams again" to "Closed", saved.title to saved.statusName)
        assertTrue(repo.getById(1).dirty)
        // Two saves of issue 1 leave one pending outbox row.
        assertEquals(listOf(1), outbox.byStatus(OutboxRules.STATUS_PENDING).map { it.issueId })
    }

    @Test
    fun pushGivesDraftsTheWebsitesIdAndStaleEditsAConflict() = runBlocking {
        repo.pull(IssueFilter.ALL)
        val draft = repo.createDraft()
        // Every cached id is positive, so the first draft takes -1.
        assertEquals(-1, draft.issueId)
        assertEquals("Open" to "High", draft.statusName to draft.priorityName)
        repo.saveLocalIssue(draft.copy(title = "Badge reader offline"))
        repo.saveLocalIssue(repo.getById(1).copy(comments = "Mine"))
        app.api.save(app.api.getById(1).copy(comments = "Theirs"))

        assertEquals(PushReport(sent = 1, conflicts = 1, lastError = CONFLICT_TEXT), repo.pushPending())
        // The draft's -1 row is removed and the issue is stored under the website's id 4.
        assertNull(app.database.issueDao().get(-1))
        assertEquals("Badge reader offline", repo.getById(4).title)
        val conflict = outbox.byStatus(OutboxRules.STATUS_CONFLICT).single()
        assertEquals(1, conflict.issueId)
        // The cache keeps the phone's copy while conflictServer returns the website's version 4.
        assertEquals("Theirs" to 4, repo.conflictServer(1)?.let { it.comments to it.version })
        assertEquals("Mine", repo.getById(1).comments)
    }

    @Test
    fun aRefusedSaveStaysPendingAndStopsTheRun() = runBlocking {
        repo.pull(IssueFilter.ALL)
        // Moving issue 3's copy to id 99, which the website doesn't have, makes its save fail.
        repo.saveLocalIssue(repo.getById(3).copy(issueId = 99))
        repo.saveLocalIssue(repo.getById(2).copy(comments = "Waits"))

        val report = repo.pushPending()
        assertEquals(PushReport(failed = 1, lastError = "No issue 99"), report)
        // The run stops at the first refusal: row 99 counts one attempt and issue 2's row is never
        // tried, so its website version stays 1.
        assertEquals(mapOf(99 to 1, 2 to 0), outbox.byStatus(OutboxRules.STATUS_PENDING).associate { it.issueId to it.attempts })
        assertEquals(1, app.api.getById(2).version)
    }

    @Test
    fun withoutTheWebsiteSyncReturnsTheCacheAndOpeningFallsBackToIt() = runBlocking {
        repo.pull(IssueFilter.ALL)
        repo.saveLocalIssue(repo.getById(1).copy(comments = "Offline edit"))
        website.server.stop()

        val result = repo.syncNow(IssueFilter.OPEN)
        assertTrue(result.pullFailed)
        assertTrue(result.pullError!!.isNotBlank())
        // Only the cached open issues come back, with the offline edit still pending; an id never
        // cached fails.
        assertEquals(listOf(1, 2), result.snapshot.issues.map { it.issueId })
        assertEquals(1, result.snapshot.pendingCount)
        assertEquals("Offline edit", repo.getById(1).comments)
        assertTrue(runCatching { repo.getById(42) }.isFailure)
    }

    @Test
    fun takingTheWebsiteCopyOrKeepingMineSettlesAConflict() = runBlocking {
        repo.pull(IssueFilter.ALL)
        repo.saveLocalIssue(repo.getById(1).copy(comments = "Mine"))
        repo.saveLocalIssue(repo.getById(2).copy(comments = "Mine too"))
        app.api.save(app.api.getById(1).copy(comments = "Theirs"))
        app.api.save(app.api.getById(2).copy(comments = "Theirs too"))
        repo.syncNow(IssueFilter.ALL)
        // Both dirty issues have newer website versions, so the sync leaves two outbox rows in
        // conflict.
        assertEquals(2, outbox.countByStatus(OutboxRules.STATUS_CONFLICT))

        val taken = repo.takeWebsite(1)
        assertEquals("Theirs" to false, taken.comments to repo.getById(1).dirty)
        // Taking the website copy clears the dirty flag and closes issue 1's outbox row.
        assertNull(outbox.openFor(1))

        // keepMine moves the phone's copy onto the website's version 2, so the next push is
        // accepted and makes version 3.
        assertEquals(2, repo.keepMine(2).version)
        assertEquals(PushReport(sent = 1), repo.pushPending())
        assertEquals("Mine too" to 3, app.api.getById(2).let { it.comments to it.version })
    }

    private companion object {
        /**
         * The report's text for a push that met a newer website copy.
         */
        const val CONFLICT_TEXT = "Website has a newer copy. Open the issue to take that or keep yours."
    }
}
