package com.brirevex.issuesdb.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/** Schedules (and triggers) the background Issues sync. Constraint: network. */
object IssuesSync {

    /**
     * Periodic and one-time requests share this constraint, so neither runs until a network
     * connection exists.
     */
    private fun constraints(): Constraints =
        Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

    /**
     * Enqueues the unique periodic sync (updating any existing one) and then an
     * immediate one-time run.
     */
    fun schedule(context: Context) {
        val app = context.applicationContext
        val periodic = PeriodicWorkRequestBuilder<IssuesSyncWorker>(
            IssuesSyncPolicy.PERIOD_MINUTES, TimeUnit.MINUTES,
        ).setConstraints(constraints()).build()
        // UPDATE keeps the existing periodic work and applies this request's interval and
        // constraints, so repeated schedule calls never stack copies.
        WorkManager.getInstance(app).enqueueUniquePeriodicWork(
            IssuesSyncPolicy.UNIQUE_PERIODIC,
            ExistingPeriodicWorkPolicy.UPDATE,
            periodic,
        )
        // Kick off an immediate sync rather than waiting for the next periodic window.
        enqueueNow(context)
    }

    /** One-time sync; replaces any pending one-time sync. */
    fun enqueueNow(context: Context) {
        val once = OneTimeWorkRequestBuilder<IssuesSyncWorker>()
            .setConstraints(constraints())
            .build()
        // REPLACE cancels any pending or running one-time sync before enqueuing this one.
        WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
            IssuesSyncPolicy.UNIQUE_ONCE, ExistingWorkPolicy.REPLACE, once,
        )
    }
}
