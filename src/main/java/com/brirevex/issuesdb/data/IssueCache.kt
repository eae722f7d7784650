package com.brirevex.issuesdb.data

/** Pure cache rules: local ids, merging a pull, remapping after a push, filtering. */
object IssueCache {

    /** A draft's temporary id: negative, and below every id already cached. */
    fun nextLocalId(minId: Int?): Int = minOf(minId ?: 0, 0) - 1

    /**
     * A clean row takes the website copy. A dirty row (its id in [pendingLocalIds]) is kept, and a
     * website version newer than the dirty row's is a [VersionConflict]. Dirty rows the website
     * doesn't return, such as local drafts, are kept too.
     */
    fun mergePull(local: List<Issue>, remote: List<Issue>, pendingLocalIds: Set<Int>): MergeOutcome {
        val dirtyById = local.filter { it.issueId in pendingLocalIds }.associateBy { it.issueId }
        val conflicts = ArrayList<VersionConflict>()
        val merged = remote.map { r ->
            val mine = dirtyById[r.issueId] ?: return@map r.copy(dirty = false)
            if (r.version > mine.version) conflicts += VersionConflict(mine, r)
            mine
        }
        val remoteIds = remote.map { it.issueId }.toSet()
        return MergeOutcome(merged + dirtyById.values.filter { it.issueId !in remoteIds }, conflicts)
    }

    /**
     * The id to delete when the website gave the pushed issue a new id (a draft's local id), or
     * null, and the saved issue to store clean.
     */
    fun remapAfterPush(localId: Int, saved: Issue): Pair<Int?, Issue> =
        (if (saved.issueId != localId) localId else null) to saved.copy(dirty = false)

    fun applyFilter(issues: List<Issue>, filter: IssueFilter): List<Issue> = when (filter) {
        IssueFilter.OPEN -> issues.filter { it.isOpen }
        IssueFilter.ALL -> issues
    }

    /** The banner text when the website can't be reached. */
    fun pullFailureError(hasCache: Boolean, error: String?): String {
        val cause = error?.let { " ($it)" } ?: ""
        return if (hasCache) {
            "Can't reach the website$cause. Showing the issues cached on this phone."
        } else {
            "Can't reach the website$cause, and nothing is cached on this phone yet."
        }
    }
}

/** An issue is open unless its status is Closed; the website's "open" filter uses the same rule. */
val Issue.isOpen: Boolean
    get() = !statusName.equals("Closed", ignoreCase = true)

@JvmName("isOpenIssue")
fun isOpen(issue: Issue): Boolean = issue.isOpen

/** The status, category and priority names taken from [lookups] for the issue's ids. */
fun withLookupNames(issue: Issue, lookups: Lookups): Issue = issue.copy(
    statusName = lookups.statuses.firstOrNull { it.id == issue.statusId }?.name ?: issue.statusName,
    categoryName = lookups.categories.firstOrNull { it.id == issue.categoryId }?.name ?: issue.categoryName,
    priorityName = lookups.priorities.firstOrNull { it.id == issue.priorityId }?.name ?: issue.priorityName,
)
