/*
 * Key-value access to the app_meta table: get returns null for an absent key, and put overwrites
 * on conflict.
 */
package com.brirevex.issuesdb.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface AppMetaDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun put(row: AppMetaEntity)

    @Query("SELECT value FROM app_meta WHERE key = :key")
    suspend fun get(key: String): String?
}
