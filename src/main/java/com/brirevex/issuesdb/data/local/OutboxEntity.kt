/*
 * Defines the Room row for the outbox table: one queued operation per op_id, tied to an issue.
 */
package com.brirevex.issuesdb.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * attempts starts at 0, and lastError and conflictJson start as null.
 */
@Entity(tableName = "outbox")
data class OutboxEntity(
    @PrimaryKey @ColumnInfo(name = "op_id") val id: String,
    @ColumnInfo(name = "issue_id") val issueId: Int,
    val kind: String,
    val payloadJson: String,
    val status: String,
    val attempts: Int = 0,
    val lastError: String? = null,
    val conflictJson: String? = null,
    val updatedAt: Long,
)
