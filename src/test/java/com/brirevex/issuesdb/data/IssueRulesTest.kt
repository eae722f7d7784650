/*
 * Checks the pure rules without a running app or website, feeding hand-built issues and JSON
 * strings to IssueCache, IssuesJson and IssuesSyncPolicy and comparing exact results.
 */
package com.brirevex.issuesdb.data

import com.brirevex.issuesdb.sync.IssuesSyncPolicy
import com.brirevex.issuesdb.sync.IssuesSyncPolicy.Outcome
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class IssueRulesTest {
    /**
     * Only id, version, status and dirty vary; every other field is fixed, so equality checks
     * compare just those.
     */
    private fun issue(id: Int, version: Int = 1, status: String = "Open", dirty: Boolean = false) = Issue(
        id, "Issue $id", 1, status, 1, "Software", 2, "Medium", "", "", "", "", "", "", true, version, dirty,
    )

    @Test
    fun mergePullKeepsDirtyRowsAndFlagsNewerWebsiteVersions() {
        val local = listOf(issue(1, 2), issue(2, 3, dirty = true), issue(3, 1, dirty = true), issue(-1, dirty = true))
        val remote = listOf(issue(1, 5), issue(2, 4), issue(3, 1))
        val merged = IssueCache.mergePull(local, remote, pendingLocalIds = setOf(2, 3, -1))

        // Clean issue 1 takes the website's version 5, dirty 2 keeps its version 3, dirty 3 keeps
        // version 1, and draft -1, absent remotely, is appended last.
        assertEquals(listOf(1 to 5, 2 to 3, 3 to 1, -1 to 1), merged.issues.map { it.issueId to it.version })
        assertFalse(merged.issues.first().dirty)
        // Only issue 2 conflicts, since the website's 4 beats its 3; equal versions, as for issue
        // 3, do not.
        assertEquals(listOf(2 to 4), merged.versionConflicts.map { it.local.issueId to it.remote.version })
    }

    @Test
    fun remapDeletesTheDraftIdOnlyWhenTheWebsiteGaveANewOne() {
        // Website id 7 differs from draft -2, so -2 comes back for deletion and the stored copy is
        // clean, equal to issue(7).
        assertEquals(-2 to issue(7), IssueCache.remapAfterPush(-2, issue(7, dirty = true)))
        assertEquals(null to issue(7), IssueCache.remapAfterPush(7, issue(7)))
    }

    @Test
    fun localIdsAreNegativeAndBelowEveryCachedId() {
        assertEquals(-1, IssueCache.nextLocalId(null))
        assertEquals(-1, IssueCache.nextLocalId(4))
        // null counts as 0 and positive minimums are capped at 0, giving -1; a minimum of -3 gives
        // -4.
        assertEquals(-4, IssueCache.nextLocalId(-3))
    }

    @Test
    fun openFilterLeavesOutClosedIssues() {
        // Lowercase closed is still left out because the status match ignores case.
        val issues = listOf(issue(1), issue(2, status = "closed"), issue(3, status = "In progress"))
        assertEquals(listOf(1, 3), IssueCache.applyFilter(issues, IssueFilter.OPEN).map { it.issueId })
        assertEquals(3, IssueCache.applyFilter(issues, IssueFilter.ALL).size)
    }

    @Test
    fun pullFailureTextSaysWhetherTheCacheIsShown() {
        assertTrue(IssueCache.pullFailureError(true, "refused").contains("Showing the issues cached"))
        assertTrue(IssueCache.pullFailureError(false, null).contains("nothing is cached"))
    }

    @Test
    fun lookupNamesComeFromTheIdsAndUnknownIdsKeepTheirNames() {
        val lookups = Lookups(listOf(LookupItem(1, "New", 1)), listOf(LookupItem(1, "Desk", 1)), emptyList())
        val named = withLookupNames(issue(1), lookups)
        // The priorities list is empty, so Medium stays as the issue's own name.
        assertEquals(Triple("New", "Desk", "Medium"), Triple(named.statusName, named.categoryName, named.priorityName))
    }

    @Test
    fun saveRepliesBecomeOutcomes() {
        val stored = IssuesJson.issueToJson(issue(1, 4)).toString()
        val conflict = IssuesJson.saveOutcomeFromPayload("""{"ok":false,"status":"conflict","issue":$stored}""", 409)
        assertTrue(conflict.conflict)
        assertEquals(4, conflict.issue?.version)
        // A conflict status counts even when ok is true.
        assertTrue(IssuesJson.saveOutcomeFromPayload("""{"ok":true,"status":"conflict"}""", 200).conflict)
        assertEquals(issue(1, 4), IssuesJson.saveOutcomeFromPayload("""{"ok":true,"issue":$stored}""", 200).issue)
        assertEquals("No issue 9", IssuesJson.saveOutcomeFromPayload("""{"ok":false,"error":"No issue 9"}""", 404).error)
        // An empty body on a 500 falls back to the HTTP status as the error.
        assertEquals("HTTP 500", IssuesJson.saveOutcomeFromPayload("{}", 500).error)
        assertEquals("Save returned no issue", IssuesJson.saveOutcomeFromPayload("""{"ok":true}""", 200).error)
    }

    @Test
    fun payloadsOmitDraftIdsAndReadActiveAsBooleanOrNumber() {
        // A negative draft id is left out of the save body, while a real id is sent.
        assertFalse(IssuesJson.issueToSaveJson(issue(-1)).has("issueId"))
        assertEquals(5, IssuesJson.issueToSaveJson(issue(5)).getInt("issueId"))
        val json = IssuesJson.issueToJson(issue(1))
        assertFalse(IssuesJson.issueFromJson(JSONObject(json.toString()).put("active", 0)).active)
        // active reads 0 as false and treats a missing field as true.
        assertTrue(IssuesJson.issueFromJson(JSONObject(json.toString()).apply { remove("active") }).active)
        val error = runCatching { IssuesJson.issuesFromListPayload("""{"ok":false,"error":"down"}""") }.exceptionOrNull()
        assertEquals("down", error?.message)
    }

    @Test
    fun syncRetriesOnlyWhenThePullFailedOrNoPushGotThrough() {
        // A failed pull retries even with nothing to push, and so does a push with only failures;
        // any send or conflict counts as getting through, and an empty report succeeds.
        assertEquals(Outcome.RETRY, IssuesSyncPolicy.outcome(true, PushReport()))
        assertEquals(Outcome.RETRY, IssuesSyncPolicy.outcome(false, PushReport(failed = 2)))
        assertEquals(Outcome.SUCCESS, IssuesSyncPolicy.outcome(false, PushReport(sent = 1, failed = 1)))
        assertEquals(Outcome.SUCCESS, IssuesSyncPolicy.outcome(false, PushReport(failed = 1, conflicts = 1)))
        assertEquals(Outcome.SUCCESS, IssuesSyncPolicy.outcome(false, PushReport()))
    }
}
