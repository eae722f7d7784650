package com.brirevex.issuesdb.sync

import com.brirevex.issuesdb.data.PushReport

/**
 * WorkManager cadence and post-run outcome decision for issues sync. Pure (no Android
 * types); the actual `enqueue…` lives in [IssuesSync].
 */
object IssuesSyncPolicy {

    /** Unique periodic work name. */
    const val UNIQUE_PERIODIC = "issues-sync-periodic"

    /** Unique one-time work name — replaced, not stacked. */
    const val UNIQUE_ONCE = "issues-sync-once"

    /** Periodic interval in minutes. */
    const val PERIOD_MINUTES = 15L

    /**
     * The post-run outcome decision:
     *  - the pull failed → [Outcome.RETRY];
     *  - a **total push fault** (nothing sent, no conflicts, but something failed)
     *    → [Outcome.RETRY];
     *  - anything else → [Outcome.SUCCESS].
     */
    fun outcome(pullFailed: Boolean, push: PushReport): Outcome = when {
        pullFailed -> Outcome.RETRY
        // A sent item or a conflict means the push reached the server, so failures alongside them
        // don't retry. E.g. failed=2, sent=0, conflicts=0 → RETRY; failed=2, sent=1 → SUCCESS.
        push.failed > 0 && push.sent == 0 && push.conflicts == 0 -> Outcome.RETRY
        else -> Outcome.SUCCESS
    }

    /** Pure post-run decision. [IssuesSyncWorker] maps this straight onto a
     *  `ListenableWorker.Result`. */
    enum class Outcome { SUCCESS, RETRY }
}
