/*
 * Sets up process-wide state when the app starts: it creates the database, schedules background
 * sync, and then records the open time on an IO coroutine.
 */
package com.brirevex.issuesdb

import android.app.Application
import com.brirevex.issuesdb.data.IssuesApi
import com.brirevex.issuesdb.data.local.AppMetaEntity
import com.brirevex.issuesdb.data.local.IssuesDatabase
import com.brirevex.issuesdb.sync.IssuesSync
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Holds the single [IssuesDatabase] for the process and a shared [IssuesApi]; schedules the
 * background sync.
 */
class IssuesDbApplication : Application() {

    /**
     * Accessing this before onCreate assigns it throws UninitializedPropertyAccessException.
     */
    lateinit var database: IssuesDatabase
        private set

    /**
     * SupervisorJob keeps one failed launch from cancelling the rest of the scope.
     */
    private val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val api: IssuesApi = IssuesApi()

    override fun onCreate() {
        super.onCreate()
        // Must run before the launch below, which reads database.
        database = IssuesDatabase.create(this)
        IssuesSync.schedule(this)
        applicationScope.launch {
            // Stores epoch milliseconds as a string under the key "opened_at".
            database.appMetaDao().put(AppMetaEntity("opened_at", System.currentTimeMillis().toString()))
        }
    }
}
