package com.brirevex.issuesdb.data

// Pulls, pushes pending outbox entries if any, then pulls again; on failure returns the cached snapshot.
suspend fun IssuesRepository.syncNowResult(
    filter: IssueFilter,
): SyncNowResult {
    return try {
        pullLocked(filter)
        var push = PushReport()
        // The second pull runs only after a push, to fetch the server's copy of what was pushed.
        if (db.outboxDao().countByStatus(OutboxRules.STATUS_PENDING) > 0) {
            push = pushPendingLocked()
            pullLocked(filter)
        }
        val snap = readSnapshot(filter, live = true)
        SyncNowResult(snapshot = snap, push = push)
    } catch (t: Exception) {
        // On any exception the cached data is still returned, with live false and the error
        // message.
        val snap = readSnapshot(filter, live = false)
        SyncNowResult(
            snapshot = snap,
            pullFailed = true,
            pullError = t.message
        )
    }
}
