package com.brirevex.issuesdb.data

/** A single Issue with its lookups already resolved to readable labels. */
data class Issue(
    val issueId: Int,
    val title: String,
    val statusId: Int,
    val statusName: String,
    val categoryId: Int,
    val categoryName: String,
    val priorityId: Int,
    val priorityName: String,
    val assignedTo: String,
    val openedBy: String,
    val openedDate: String,
    val dueDate: String,
    val description: String,
    val comments: String,
    val active: Boolean,
    val version: Int,
    val dirty: Boolean = false,   // has unsynced local edits
)
