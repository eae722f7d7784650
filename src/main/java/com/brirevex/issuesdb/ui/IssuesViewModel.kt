/*
 * Holds one state flow for an issues list and detail screen and rebuilds it from repository cache
 * snapshots after each action. Each action calls the repository, then re-reads the snapshot for
 * the current filter and passes it to applySnapshot. applySnapshot overwrites the list fields,
 * loading, error and sourceLive, so callers set issue, serverIssue and notice after it. The init
 * block starts two coroutines: one shows the cache and then syncs, and one reloads the cache
 * whenever the unique background sync work reports success.
 */
package com.brirevex.issuesdb.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.brirevex.issuesdb.data.CacheSnapshot
import com.brirevex.issuesdb.data.Issue
import com.brirevex.issuesdb.data.IssueCache
import com.brirevex.issuesdb.data.IssueFilter
import com.brirevex.issuesdb.data.IssuesRepository
import com.brirevex.issuesdb.data.saveLocalIssue
import com.brirevex.issuesdb.sync.IssuesSync
import com.brirevex.issuesdb.sync.IssuesSyncPolicy
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class IssuesViewModel(
    private val repository: IssuesRepository,
    private val appContext: Context,
) : ViewModel() {

    /**
     * All changes go through update, so coroutines running at the same time each copy the latest
     * value instead of overwriting one another.
     */
    private val _uiState = MutableStateFlow(IssuesUiState())
    val uiState: StateFlow<IssuesUiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            // The cached list is shown first with loading set to true, so the screen has data
            // before the network finishes; syncThenPull later clears loading through
            // applySnapshot.
            val snap = repository.snapshot(_uiState.value.filter)
            applySnapshot(snap, keepLive = false, error = null, loading = true)
            syncThenPull()
        }
        // When a background sync succeeds, reload the cache and flag any conflicts.
        viewModelScope.launch {
            // This flow emits the work list each time work under that unique name changes, and the
            // collect keeps running for the life of viewModelScope.
            WorkManager.getInstance(appContext)
                .getWorkInfosForUniqueWorkFlow(IssuesSyncPolicy.UNIQUE_ONCE)
                .collect { infos ->
                    val succeeded = infos.any { it.state == WorkInfo.State.SUCCEEDED }
                    if (succeeded) {
                        val snap = repository.snapshot(_uiState.value.filter)
                        // keepLive is true here, and error is replaced outright, so a success with
                        // no conflicts also clears any earlier error.
                        applySnapshot(
                            snap,
                            keepLive = true,
                            error = if (snap.conflictCount > 0) {
                                "Website has a newer copy. Open the issue to take that or keep yours."
                            } else {
                                null
                            },
                        )
                    }
                }
        }
    }

    fun setFilter(filter: IssueFilter) {
        // The check is by identity, not equality, so an equal but separate filter object still
        // triggers a reload.
        if (filter === _uiState.value.filter) return
        viewModelScope.launch {
            // The filter is stored before the snapshot so that later snapshot calls elsewhere use
            // it too.
            _uiState.update { it.copy(filter = filter) }
            val snap = repository.snapshot(filter)
            // Only the cache view changes, so the earlier live flag and error are carried over.
            applySnapshot(snap, keepLive = _uiState.value.sourceLive, error = _uiState.value.error)
        }
    }

    fun refresh() {
        viewModelScope.launch { syncThenPull() }
    }

    fun sendQueued() {
        viewModelScope.launch { syncThenPull() }
    }

    fun loadIssue(id: Int) {
        viewModelScope.launch {
            // The old server copy is cleared at once so a conflict from another issue is not
            // offered while loading; issue itself stays until the new one arrives.
            _uiState.update {
                it.copy(serverIssue = null, loading = true, error = null, notice = null)
            }
            try {
                val loaded = repository.getById(id)
                val server = repository.conflictServer(id)
                // issue and serverIssue are set only if both reads succeed; a failure in either
                // goes to the catch and leaves issue as it was.
                _uiState.update { it.copy(issue = loaded, serverIssue = server, loading = false) }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(loading = false, error = e.message ?: "Could not load issue $id")
                }
            }
        }
    }

    fun takeWebsite(id: Int) {
        viewModelScope.launch {
            _uiState.update { it.copy(loading = true, error = null) }
            try {
                val merged = repository.takeWebsite(id)
                val snap = repository.snapshot(_uiState.value.filter)
                applySnapshot(snap, keepLive = _uiState.value.sourceLive, error = null)
                // This runs after applySnapshot, which has already cleared loading; serverIssue is
                // cleared because the website copy is now the local one.
                _uiState.update {
                    it.copy(
                        issue = merged,
                        serverIssue = null,
                        notice = "Loaded the website copy onto this phone.",
                    )
                }
            } catch (e: Exception) {
                _uiState.update { it.copy(loading = false, error = e.message) }
            }
        }
    }

    fun keepMine(id: Int) {
        viewModelScope.launch {
            _uiState.update { it.copy(loading = true, error = null) }
            try {
                val mine = repository.keepMine(id)
                // A background sync is queued, and a direct push also runs here so the result can
                // be shown at once.
                IssuesSync.enqueueNow(appContext)
                val push = repository.pushPending()
                val snap = repository.snapshot(_uiState.value.filter)
                // For example, with sent=1, failed=0 and conflicts=0, the list is marked live,
                // error is null and the notice is set.
                applySnapshot(snap, keepLive = push.failed == 0, error = push.lastError.takeIf {
                    push.conflicts > 0 || push.failed > 0
                })
                _uiState.update {
                    it.copy(
                        issue = mine,
                        serverIssue = repository.conflictServer(id),
                        notice = if (push.sent > 0) "Sent your copy to issuehub." else null,
                    )
                }
            } catch (e: Exception) {
                _uiState.update { it.copy(loading = false, error = e.message) }
            }
        }
    }

    fun startNew(onReady: (Int) -> Unit) {
        viewModelScope.launch {
            _uiState.update { it.copy(error = null, notice = null) }
            try {
                val draft = repository.createDraft()
                val snap = repository.snapshot(_uiState.value.filter)
                applySnapshot(snap, keepLive = _uiState.value.sourceLive, error = null)
                _uiState.update { it.copy(issue = draft) }
                // The callback runs only after the draft is in state, so the screen it opens finds
                // issue already set.
                onReady(draft.issueId)
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(error = e.message ?: "Could not create a local issue")
                }
            }
        }
    }

    fun saveLocal(edited: Issue) {
        viewModelScope.launch {
            _uiState.update { it.copy(loading = true, error = null, notice = null) }
            try {
                // After a local save, sourceLive goes false, and the background sync is queued
                // only once the cache has been written.
                val saved = repository.saveLocalIssue(edited)
                val snap = repository.snapshot(_uiState.value.filter)
                applySnapshot(snap, keepLive = false, error = null)
                IssuesSync.enqueueNow(appContext)
                _uiState.update {
                    it.copy(
                        issue = saved,
                        notice = "Saved on this phone. Sends when you are online.",
                    )
                }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(loading = false, error = e.message ?: "Could not save locally")
                }
            }
        }
    }

    fun onLeaveDetail(id: Int) {
        viewModelScope.launch {
            // This runs before the reload so a removed blank draft drops out of the list; the
            // detail fields are cleared last.
            repository.discardBlankDraft(id)
            val snap = repository.snapshot(_uiState.value.filter)
            applySnapshot(snap, keepLive = _uiState.value.sourceLive, error = _uiState.value.error)
            _uiState.update { it.copy(issue = null, serverIssue = null, notice = null) }
        }
    }

    fun clearError() {
        _uiState.update { it.copy(error = null) }
    }

    private suspend fun syncThenPull() {
        // The old error and notice are cleared before the sync so its own results replace them.
        _uiState.update { it.copy(loading = true, error = null, notice = null) }
        val result = repository.syncNow(_uiState.value.filter)
        // Conflicts take priority over a pull failure. pullFailureError is told whether the cache
        // still holds any issues or statuses, so an empty cache and a stale one can produce
        // different messages.
        val conflictError = when {
            result.push.conflicts > 0 ->
                result.push.lastError
                    ?: "Website has a newer copy. Open the issue to take that or keep yours."
            result.pullFailed ->
                IssueCache.pullFailureError(
                    result.snapshot.issues.isNotEmpty() ||
                        result.snapshot.lookups.statuses.isNotEmpty(),
                    result.pullError,
                )
            else -> null
        }
        // With sent=2 and conflicts=0, the notice reads "Sent 2 queued change(s) to issuehub.";
        // any conflict suppresses it.
        val notice = if (result.push.sent > 0 && result.push.conflicts == 0) {
            "Sent ${result.push.sent} queued change(s) to issuehub."
        } else {
            null
        }
        // The list is marked live only when the pull succeeded.
        applySnapshot(result.snapshot, keepLive = !result.pullFailed, error = conflictError)
        if (notice != null) {
            _uiState.update { it.copy(notice = notice) }
        }
    }

    /**
     * loading defaults to false, so every call ends loading unless true is passed; a null
     * lastPullAt keeps the previous time.
     */
    private fun applySnapshot(snap: CacheSnapshot, keepLive: Boolean, error: String?, loading: Boolean = false) {
        _uiState.update {
            it.copy(
                issues = snap.issues,
                lookups = snap.lookups,
                loading = loading,
                error = error,
                sourceLive = keepLive,
                pendingCount = snap.pendingCount,
                conflictCount = snap.conflictCount,
                lastPullAt = snap.lastPullAt ?: it.lastPullAt,
            )
        }
    }
}
