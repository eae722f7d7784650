package com.brirevex.issuesdb.data

/**
 * Pure offline-sync policy, kept free of any Android/Room dependency so it is unit-testable on the JVM.
 */
object OutboxRules {
    /** A pending save is awaiting push. */
    const val STATUS_PENDING = "PENDING"
    /** A push ran into a conflict. */
    const val STATUS_CONFLICT = "CONFLICT"
    /** Save operation. */
    const val OP_SAVE = "SAVE"

    /**
     * Coalescing: reuses the id of an existing pending entry if there is one, otherwise takes the new id.
     */
    fun coalesceId(existingPendingId: String?, newId: String): String = existingPendingId ?: newId

    /** Header marking an outbox push. */
    const val SYNC_HEADER = "X-Issues-Sync"
    /**
     * Value sent with SYNC_HEADER. As a const it is inlined into callers, so changing it requires
     * rebuilding them.
     */
    const val SYNC_VALUE = "outbox"
}
