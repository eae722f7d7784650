package com.brirevex.issuesdb.data

/** Outcome of a push pass. */
data class PushReport(val sent: Int = 0, val failed: Int = 0, val conflicts: Int = 0, val lastError: String? = null)
