@file:JvmName("IssueEntityKt")

package com.brirevex.issuesdb.data.local

import com.brirevex.issuesdb.data.Issue

/**
 * Issue has no cache timestamp, so the caller supplies cachedAt. The dirty flag is copied
 * unchanged.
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
