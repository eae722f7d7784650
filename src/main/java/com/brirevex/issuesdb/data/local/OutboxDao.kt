package com.brirevex.issuesdb.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface OutboxDao {
    /**
     * REPLACE keyed on op_id lets a retried operation overwrite its earlier row instead of
     * failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(row: OutboxEntity)

    @Query("DELETE FROM outbox WHERE op_id = :id")
    suspend fun delete(id: String)

    @Query("SELECT * FROM outbox WHERE status = :status")
    suspend fun byStatus(status: String): List<OutboxEntity>

    @Query("SELECT COUNT(*) FROM outbox WHERE status = :status")
    suspend fun countByStatus(status: String): Int

    /**
     * There is no ORDER BY, so if several rows match, any one of them may come back.
     */
    @Query("SELECT * FROM outbox WHERE issue_id = :issueId AND status = :status LIMIT 1")
    suspend fun pendingFor(issueId: Int, status: String): OutboxEntity?

    /**
     * Any outbox row for the issue, a CONFLICT row included: statuses are stored upper case, so
     * 'conflict' matches none. conflictServer, takeWebsite and keepMine read the website's copy
     * from that row, and enqueueSave and recordConflict reuse it, so an issue keeps one row.
     */
    @Query("SELECT * FROM outbox WHERE issue_id = :issueId AND status != 'conflict' LIMIT 1")
    suspend fun openFor(issueId: Int): OutboxEntity?
}
