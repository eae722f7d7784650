/*
 * Trims the title and requires it to be non-blank, throwing before any database access. It then
 * marks the issue dirty, fills in lookup names from the stored lookups, upserts it stamped with
 * now(), passes it to enqueueSave, and returns it.
 */
package com.brirevex.issuesdb.data

import com.brirevex.issuesdb.data.local.toEntity
import com.brirevex.issuesdb.data.local.toLookups

suspend fun IssuesRepository.saveLocalIssue(issue: Issue): Issue {
    val trimmed = issue.title.trim()
    require(trimmed.isNotEmpty()) { "Title is required" }
    val lookups = db.lookupDao().all().toLookups()
    val withNames = withLookupNames(
        issue.copy(title = trimmed, dirty = true),
        lookups
    )
    db.issueDao().upsert(withNames.toEntity(now()))
    enqueueSave(withNames)
    return withNames
}
