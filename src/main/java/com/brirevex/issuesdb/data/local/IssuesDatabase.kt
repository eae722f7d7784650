/*
 * Declares the Room database over the issues, lookups, outbox and app_meta tables and builds it;
 * each DAO is reached through an abstract accessor that Room implements.
 */
package com.brirevex.issuesdb.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/** Local SQLite cache. */
@Database(
    entities = [
        IssueEntity::class,
        LookupEntity::class,
        OutboxEntity::class,
        AppMetaEntity::class,
    ],
    version = 1,
    exportSchema = false,
)
abstract class IssuesDatabase : RoomDatabase() {
    abstract fun issueDao(): IssueDao
    abstract fun lookupDao(): LookupDao
    abstract fun outboxDao(): OutboxDao
    abstract fun appMetaDao(): AppMetaDao

    companion object {
        const val NAME = "issues_db.db"

        const val META_LAST_PULL = "last_pull_at"

        /**
         * Passes applicationContext so the database does not hold an Activity. With
         * fallbackToDestructiveMigration, a change to the schema version drops and recreates every
         * table, losing dirty edits and queued outbox rows.
         */
        fun create(context: Context): IssuesDatabase =
            Room.databaseBuilder(
                context.applicationContext,
                IssuesDatabase::class.java,
                NAME,
            )
                .fallbackToDestructiveMigration()
                .build()
    }
}
