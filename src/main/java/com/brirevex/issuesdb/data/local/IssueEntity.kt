/*
 * Maps between the domain Issue and its Room row in the issues table. IssueEntity carries every
 * Issue field plus cachedAt. toIssue drops cachedAt and toEntity takes it as a parameter, so the
 * caller picks the timestamp stamped on each write. The dirty flag passes through both directions
 * unchanged.
 */
package com.brirevex.issuesdb.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.brirevex.issuesdb.data.Issue

/** Local mirror of a server issue, plus the offline `dirty` flag. */
@Entity(tableName = "issues")
data class IssueEntity(
    @PrimaryKey @ColumnInfo(name = "issue_id") val issueId: Int,
    @ColumnInfo(name = "title") val title: String,
    @ColumnInfo(name = "status_id") val statusId: Int,
    @ColumnInfo(name = "status") val statusName: String,
    @ColumnInfo(name = "category_id") val categoryId: Int,
    @ColumnInfo(name = "category") val categoryName: String,
    @ColumnInfo(name = "priority_id") val priorityId: Int,
    @ColumnInfo(name = "priority") val priorityName: String,
    @ColumnInfo(name = "assigned_to") val assignedTo: String,
    @ColumnInfo(name = "opened_by") val openedBy: String,
    @ColumnInfo(name = "opened_date") val openedDate: String,
    @ColumnInfo(name = "due_date") val dueDate: String,
    @ColumnInfo(name = "description") val description: String,
    @ColumnInfo(name = "comments") val comments: String,
    @ColumnInfo(name = "active") val active: Boolean,
    @ColumnInfo(name = "version") val version: Int,
    @ColumnInfo(name = "dirty") val dirty: Boolean,
    @ColumnInfo(name = "cached_at") val cachedAt: Long,
) {
    /**
     * Copies each column into Issue by name; cachedAt is left out, so turning the result back into
     * a row needs a fresh timestamp.
     */
    fun toIssue(): Issue = Issue(
        issueId = issueId,
        title = title,
        statusId = statusId,
        statusName = statusName,
        categoryId = categoryId,
        categoryName = categoryName,
        priorityId = priorityId,
        priorityName = priorityName,
        assignedTo = assignedTo,
        openedBy = openedBy,
        openedDate = openedDate,
        dueDate = dueDate,
        description = description,
        comments = comments,
        active = active,
        version = version,
        dirty = dirty,
    )
}

/**
 * Any field added to Issue must also be added here, in toIssue and in the entity's columns, or it
 * is lost on a round trip. Since IssueDao.upsert replaces by issue_id, the dirty value passed in
 * here overwrites whatever the stored row had.
 */
fun Issue.toEntity(cachedAt: Long): IssueEntity = IssueEntity(
    issueId = issueId,
    title = title,
    statusId = statusId,
    statusName = statusName,
    categoryId = categoryId,
    categoryName = categoryName,
    priorityId = priorityId,
    priorityName = priorityName,
    assignedTo = assignedTo,
    openedBy = openedBy,
    openedDate = openedDate,
    dueDate = dueDate,
    description = description,
    comments = comments,
    active = active,
    version = version,
    dirty = dirty,
    cachedAt = cachedAt,
)
