package com.brirevex.issuesdb.data

/** What a "Sync now" run did: pull result + push result. */
data class SyncNowResult(
    val snapshot: CacheSnapshot,
    val push: PushReport = PushReport(),
    val pullFailed: Boolean = false,
    val pullError: String? = null
)
