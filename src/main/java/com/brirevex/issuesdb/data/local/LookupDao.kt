/*
 * Room access to the status, category and priority catalogs; clear deletes every row regardless of
 * kind, and all returns rows grouped by kind, then sort, then id.
 */
package com.brirevex.issuesdb.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface LookupDao {
    @Query("DELETE FROM lookups")
    suspend fun clear()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(rows: List<LookupEntity>)

    @Query("SELECT * FROM lookups ORDER BY kind, sort, id")
    suspend fun all(): List<LookupEntity>
}
