package com.brirevex.issuesdb.data

/** The issues plus sync/cache state in one snapshot. */
data class CacheSnapshot(
    val issues: List<Issue>,
    val lookups: Lookups,
    val pendingCount: Int,
    val conflictCount: Int,
    val lastPullAt: Long?,
    val live: Boolean,
)
