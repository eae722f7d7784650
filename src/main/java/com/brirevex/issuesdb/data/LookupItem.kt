/*
 * Holds one lookup entry as an integer id, a name and an integer sort value.
 */
package com.brirevex.issuesdb.data

data class LookupItem(val id: Int, val name: String, val sort: Int)
