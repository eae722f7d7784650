package com.brirevex.issuesdb.data

// Pulls, pushes pending outbox entries if any, then pulls again; on failure returns the cached snapshot.
suspend fun IssuesRepository.syncNowResult(
    filter: IssueFilter,
): SyncNowResult {
    return try {
        pullLocked(filter)
        var push = PushReport()
        // The second pull runs only after a push, to fetch the server's copy of what was pushed.
        if (db.outboxDao().countByStatus("PENDING") > 0) {
            push = pushPendingLocked()
            pullLocked(filter)
        }
        val snap = readSnapshot(filter, refreshing = true)
        SyncNowResult(snapshot = snap, pushReport = push)
    } catch (t: Exception) {
        // On any exception the cached data is still returned, with refreshing false and the error
        // message.
        val snap = readSnapshot(filter, refreshing = false)
        SyncNowResult(
            snapshot = snap,
            error = true,
            errorMessage = t.message
        )
    }
}
