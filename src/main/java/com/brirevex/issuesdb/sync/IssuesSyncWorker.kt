/*
 * Runs one background sync of all issues and maps its report to a WorkManager result through
 * IssuesSyncPolicy.outcome.
 */
package com.brirevex.issuesdb.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.brirevex.issuesdb.IssuesDbApplication
import com.brirevex.issuesdb.data.IssueFilter
import com.brirevex.issuesdb.data.IssuesRepository

/** Background pull-then-flush-outbox for all issues. Pull failure or total push failure → retry. */
class IssuesSyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // Fails without retry when the application is not IssuesDbApplication, because the api and
        // database come from it.
        val app = applicationContext as? IssuesDbApplication ?: return Result.failure()
        val repo = IssuesRepository(app.api, app.database)
        val report = repo.syncNow(IssueFilter.ALL)

        // For example, a run with pullFailed false and a push of failed 2, sent 0, conflicts 0
        // gives RETRY.
        return when (IssuesSyncPolicy.outcome(report.pullFailed, report.push)) {
            IssuesSyncPolicy.Outcome.SUCCESS -> Result.success()
            IssuesSyncPolicy.Outcome.RETRY -> Result.retry()
        }
    }
}
