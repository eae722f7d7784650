/*
 * Groups three lookup lists, for statuses, categories and priorities, into one value.
 */
package com.brirevex.issuesdb.data

data class Lookups(
    val statuses: List<LookupItem>,
    val categories: List<LookupItem>,
    val priorities: List<LookupItem>
)
