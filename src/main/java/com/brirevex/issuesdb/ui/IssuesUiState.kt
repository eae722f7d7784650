package com.brirevex.issuesdb.ui

import com.brirevex.issuesdb.data.Issue
import com.brirevex.issuesdb.data.IssueFilter
import com.brirevex.issuesdb.data.Lookups

/** What the list and detail screens show; [IssuesViewModel] is its only writer. */
data class IssuesUiState(
    val filter: IssueFilter = IssueFilter.OPEN,
    val issues: List<Issue> = emptyList(),
    val lookups: Lookups? = null,
    val loading: Boolean = false,
    val error: String? = null,
    /** True while the list comes from a pull that just succeeded, false while it is the cache. */
    val sourceLive: Boolean = false,
    val pendingCount: Int = 0,
    val conflictCount: Int = 0,
    val lastPullAt: Long? = null,
    /** The issue open in the detail screen. */
    val issue: Issue? = null,
    /** The website's copy of [issue] while the two are in conflict. */
    val serverIssue: Issue? = null,
    /** What the last save or send did. */
    val notice: String? = null,
)
