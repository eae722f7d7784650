/*
 * Room queries over the cached issues table, keyed by issue_id: rows are upserted by replacement,
 * read singly or all, and pruned while rows flagged dirty stay.
 */
package com.brirevex.issuesdb.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface IssueDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(row: IssueEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(rows: List<IssueEntity>)

    /**
     * Room stores Boolean as 1 or 0, so dirty DESC lists unsynced edits first, then by
     * priority_id, then issue_id.
     */
    @Query("SELECT * FROM issues ORDER BY dirty DESC, priority_id, issue_id")
    suspend fun all(): List<IssueEntity>

    /**
     * Returns null when the id is not cached.
     */
    @Query("SELECT * FROM issues WHERE issue_id = :id")
    suspend fun get(id: Int): IssueEntity?

    @Query("SELECT MIN(issue_id) FROM issues")
    suspend fun minId(): Int?

    @Query("DELETE FROM issues WHERE issue_id = :id")
    suspend fun delete(id: Int)

    @Query("SELECT issue_id FROM issues WHERE dirty = 1")
    suspend fun dirtyIds(): List<Int>

    // Prune cached rows, but never an unsynced local edit.
    @Query("DELETE FROM issues WHERE dirty = 0")
    suspend fun deleteClean()
}
