package com.brirevex.issuesdb.data

import com.brirevex.issuesdb.data.local.AppMetaEntity
import com.brirevex.issuesdb.data.local.IssuesDatabase
import com.brirevex.issuesdb.data.local.OutboxEntity
import com.brirevex.issuesdb.data.local.toEntities
import com.brirevex.issuesdb.data.local.toEntity
import com.brirevex.issuesdb.data.local.toLookups
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * Issues backed by a local Room cache ([IssuesDatabase]) and an outbox of pending saves.
 * Pulls, pushes and syncs with the website are serialised by one [Mutex].
 */
class IssuesRepository(
    private val api: IssuesApi,
    internal val db: IssuesDatabase,
    internal val now: () -> Long = { System.currentTimeMillis() },
) {
    private val mutex = Mutex()

    /** Local cache snapshot — never touches the network. */
    suspend fun snapshot(filter: IssueFilter): CacheSnapshot = withContext(Dispatchers.IO) {
        // This reads without the Mutex, so it can run while a pull or push is writing.
        readSnapshot(filter, live = false)
    }

    /** Refresh the cache from the API. */
    suspend fun pull(filter: IssueFilter): CacheSnapshot = mutex.withLock {
        withContext(Dispatchers.IO) { pullLocked(filter) }
    }

    /** Refresh the cache, push pending saves, then refresh it again; see [syncNowResult]. */
    suspend fun syncNow(filter: IssueFilter): SyncNowResult = mutex.withLock {
        withContext(Dispatchers.IO) {
            // syncNowResult calls the Locked variants, because the Mutex is already held here and
            // a kotlinx Mutex is not re-entrant. Calling pushPending or pull from inside this block
            // would suspend forever.
            syncNowResult(filter)
        }
    }

    /**
     * One issue. A local draft (negative id) is read from the cache only. A dirty cached
     * row is returned as is, and a newer website version is recorded as a conflict;
     * otherwise the website copy refreshes the cache. If the API call fails, the cached
     * row is returned when there is one.
     */
    suspend fun getById(id: Int): Issue = withContext(Dispatchers.IO) {
        val cached = db.issueDao().get(id)?.toIssue()
        // A negative id is never sent to the API. It fails when the draft is not cached.
        if (id < 0) return@withContext cached
            ?: error("Issue $id is not on this device")
        try {
            val remote = api.getById(id)
            if (cached != null && cached.dirty) {
                // Unsaved local work: keep it, and flag a newer website version.
                if (remote.version > cached.version) recordConflict(id, remote)
                cached
            } else {
                db.issueDao().upsert(remote.copy(dirty = false).toEntity(now()))
                remote.copy(dirty = false)
            }
        } catch (e: Exception) {
            // The cached row may be clean or dirty. With no cached row, the API error propagates.
            cached ?: throw e
        }
    }

    /**
     * Create a blank local draft under a temporary local id, store it in the cache and
     * return it.
     */
    suspend fun createDraft(): Issue = withContext(Dispatchers.IO) {
        val lookups = db.lookupDao().all().toLookups()
        val draft = Issue(
            issueId = IssueCache.nextLocalId(db.issueDao().minId()),
            title = "",
            statusId = lookups.statuses.firstOrNull()?.id ?: 1,
            statusName = lookups.statuses.firstOrNull()?.name ?: "Open",
            categoryId = lookups.categories.firstOrNull()?.id ?: 1,
            categoryName = lookups.categories.firstOrNull()?.name ?: "Software",
            priorityId = lookups.priorities.firstOrNull()?.id ?: 2,
            priorityName = lookups.priorities.firstOrNull()?.name ?: "Medium",
            description = "",
            comments = "",
            openedDate = LocalDate.now().toString(),
            dueDate = "",
            assignedTo = "",
            openedBy = "",
            active = true,
            version = 1,
            dirty = true,
        )
        // The draft is dirty but has no outbox row until saveLocal. discardBlankDraft depends on
        // that.
        db.issueDao().upsert(draft.toEntity(now()))
        draft
    }

    /** Save an issue locally and queue it for the next sync. */
    suspend fun saveLocal(issue: Issue): Issue = withContext(Dispatchers.IO) {
        val cached = issue.copy(dirty = true)
        db.issueDao().upsert(cached.toEntity(now()))
        enqueueSave(cached)
        cached
    }

    /**
     * Delete a draft that is still dirty, has a blank title and has no pending outbox
     * row.
     */
    suspend fun discardBlankDraft(id: Int) = withContext(Dispatchers.IO) {
        val cached = db.issueDao().get(id) ?: return@withContext
        // Only a PENDING row protects the draft. A row in any other status does not.
        val pending = db.outboxDao().pendingFor(id, OutboxRules.STATUS_PENDING)
        if (cached.dirty && cached.title.isBlank() && pending == null) {
            db.issueDao().delete(id)
        }
    }

    internal suspend fun enqueueSave(issue: Issue) {
        // One outbox row per issue: an open row's id is reused.
        val open = db.outboxDao().openFor(issue.issueId)
        // Every save for an issue rewrites the same outbox row. Status goes back to PENDING,
        // attempts to 0 and lastError to null, even if the row was in CONFLICT. A stored website
        // copy is carried over.
        val key = OutboxRules.coalesceId(
            open?.id,
            UUID.randomUUID().toString(),
        )
        db.outboxDao().upsert(
            OutboxEntity(
                id = key,
                issueId = issue.issueId,
                kind = OutboxRules.OP_SAVE,
                payloadJson = IssuesJson.issueToJson(issue).toString(),
                status = OutboxRules.STATUS_PENDING,
                attempts = 0,
                lastError = null,
                conflictJson = open?.conflictJson,
                updatedAt = now(),
            ),
        )
    }

    /** The website's copy stored with the issue's open outbox row, or null. */
    suspend fun conflictServer(id: Int): Issue? = withContext(Dispatchers.IO) {
        db.outboxDao().openFor(id)?.conflictJson?.let { IssuesJson.issueFromJson(JSONObject(it)) }
    }

    /** Adopt the website's copy and drop the issue's open outbox row. */
    suspend fun takeWebsite(id: Int): Issue = withContext(Dispatchers.IO) {
        val server = conflictServer(id)
            ?: error("No website copy stored for issue $id")
        val take = server.copy(dirty = false)
        db.issueDao().upsert(take.toEntity(now()))
        // The cache is written before the outbox row is removed, so the website copy is already
        // stored when the conflict row goes.
        db.outboxDao().openFor(id)?.let { db.outboxDao().delete(it.id) }
        take
    }

    /** Keep the local edit, rebased on the website's version, and queue it again. */
    suspend fun keepMine(id: Int): Issue = withContext(Dispatchers.IO) {
        val cached = db.issueDao().get(id)?.toIssue()
            ?: error("Issue $id is not on this device")
        val server = conflictServer(id)
            ?: error("No website copy stored for issue $id")
        // Taking the website's version means the next push is treated as an edit of that copy. The
        // CONFLICT row becomes PENDING again through enqueueSave.
        val mine = cached.copy(
            version = server.version,
            dirty = true,
        )
        db.issueDao().upsert(mine.toEntity(now()))
        enqueueSave(mine)
        mine
    }

    /** Push pending outbox saves. */
    suspend fun pushPending(): PushReport = mutex.withLock {
        withContext(Dispatchers.IO) { pushPendingLocked() }
    }

    internal suspend fun pullLocked(filter: IssueFilter): CacheSnapshot {
        // Both API calls come before any cache write. If either throws, the cache, lookups and
        // last_pull_at are left exactly as they were.
        val lookups = api.lookups()
        // Fetch ALL so the cache holds everything; the filter is applied at read time.
        val (_, remote) = api.list(IssueFilter.ALL)

        val localIssues = db.issueDao().all().map { it.toIssue() }
        val pendingLocalIds = db.issueDao().dirtyIds().toSet()
        val merged = IssueCache.mergePull(localIssues, remote, pendingLocalIds)

        val cachedAt = now()
        // Only clean rows are replaced; dirty rows keep their local edits.
        db.issueDao().deleteClean()
        // A clean row the website no longer returns is dropped by deleteClean. Dirty rows survive
        // untouched, because neither call touches them.
        db.issueDao().upsertAll(merged.issues.filterNot { it.dirty }.map { it.toEntity(cachedAt) })

        // Conflicts are recorded after the cache write, so recordConflict reads the dirty local
        // row that was just kept.
        for (c in merged.versionConflicts) {
            recordConflict(c.local.issueId, c.remote)
        }

        db.lookupDao().clear()
        db.lookupDao().insertAll(lookups.toEntities())
        // Stored as milliseconds in a string. readSnapshot yields null when the value is missing
        // or not a number.
        db.appMetaDao().put(AppMetaEntity(IssuesDatabase.META_LAST_PULL, cachedAt.toString()))

        // live is true only for a snapshot made right after a successful pull.
        return readSnapshot(filter, live = true)
    }

    internal suspend fun pushPendingLocked(): PushReport {
        var pushed = 0
        var failed = 0
        var conflicts = 0
        var lastError: String? = null
        // The PENDING list is read once, so rows queued during this run wait for the next push.
        val pending = db.outboxDao().byStatus(OutboxRules.STATUS_PENDING)
        for (op in pending) {
            try {
                val payload = IssuesJson.issueFromJson(JSONObject(op.payloadJson))
                val outcome = api.save(payload)
                val saved = outcome.issue
                if (outcome.ok && saved != null) {
                    // Replace a temporary local id with the website's id where needed.
                    val (deleteId, clean) = IssueCache.remapAfterPush(op.issueId, saved)
                    deleteId?.let { db.issueDao().delete(it) }
                    db.issueDao().upsert(clean.toEntity(now()))
                    db.outboxDao().delete(op.id)
                    pushed += 1
                } else if (outcome.conflict) {
                    db.outboxDao().upsert(
                        op.copy(
                            status = OutboxRules.STATUS_CONFLICT,
                            attempts = op.attempts + 1,
                            lastError = "conflict",
                            // Keep the website's copy so the conflict can be resolved later.
                            conflictJson = saved?.let { IssuesJson.issueToJson(it).toString() },
                            updatedAt = now(),
                        ),
                    )
                    conflicts += 1
                    lastError = "Website has a newer copy. Open the issue to take that or keep yours."
                    // Continue with the rest of the outbox — a conflict on one issue must not
                    // block the others.
                } else {
                    // Status stays PENDING, so this row is retried on the next push. attempts
                    // counts the failures.
                    db.outboxDao().upsert(
                        op.copy(
                            attempts = op.attempts + 1,
                            lastError = outcome.error,
                            updatedAt = now(),
                        ),
                    )
                    failed += 1
                    lastError = outcome.error
                    // A refused save stops the run.
                    break
                }
            } catch (e: Exception) {
                db.outboxDao().upsert(
                    op.copy(attempts = op.attempts + 1, lastError = e.message, updatedAt = now()),
                )
                failed += 1
                lastError = e.message
                // Any other failure stops the run too.
                break
            }
        }
        // lastError holds only the latest message. A later failure replaces an earlier conflict
        // message.
        return PushReport(pushed, failed, conflicts, lastError)
    }

    // attempts is kept from an open row. Status CONFLICT keeps the row out of pushes until it is
    // resolved.
    private suspend fun recordConflict(localId: Int, remote: Issue) {
        // Reuse the open outbox row where there is one; otherwise queue the local row,
        // or the website's copy when the issue is no longer cached.
        val open = db.outboxDao().openFor(localId)
        val localCurrent = db.issueDao().get(localId)?.toIssue()
        val basePayload = open?.payloadJson
            ?: localCurrent?.let { IssuesJson.issueToJson(it).toString() }
            ?: IssuesJson.issueToJson(remote).toString()
        db.outboxDao().upsert(
            OutboxEntity(
                id = open?.id ?: UUID.randomUUID().toString(),
                issueId = localId,
                kind = OutboxRules.OP_SAVE,
                payloadJson = basePayload,
                status = OutboxRules.STATUS_CONFLICT,
                attempts = open?.attempts ?: 0,
                lastError = "conflict",
                conflictJson = IssuesJson.issueToJson(remote).toString(),
                updatedAt = now(),
            ),
        )
    }

    internal suspend fun readSnapshot(filter: IssueFilter, live: Boolean): CacheSnapshot {
        val lookups = db.lookupDao().all().toLookups()
        val visible = IssueCache.applyFilter(
            db.issueDao().all().map { it.toIssue() },
            filter,
        )
        val pending = db.outboxDao().countByStatus(OutboxRules.STATUS_PENDING)
        val conflicts = db.outboxDao().countByStatus(OutboxRules.STATUS_CONFLICT)
        val lastPull = db.appMetaDao().get(IssuesDatabase.META_LAST_PULL)?.toLongOrNull()
        return CacheSnapshot(
            issues = visible,
            lookups = lookups,
            pendingCount = pending,
            conflictCount = conflicts,
            lastPullAt = lastPull,
            live = live,
        )
    }
}
