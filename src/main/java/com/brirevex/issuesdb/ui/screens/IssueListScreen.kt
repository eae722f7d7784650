/*
 * Renders the issue list from one IssuesUiState snapshot and sends every user action back through
 * callbacks, without holding any state of its own. IssueListScreen stacks a header, a filter and
 * action row, conditional notice, error, loading and empty messages, a lazy list of IssueRow
 * items, and status footers. IssueRow builds a one-line summary for each issue and passes the
 * issue's id to onOpen when tapped. The screen does no filtering itself: it shows state.issues as
 * given, and the chips only report the chosen IssueFilter.
 */
package com.brirevex.issuesdb.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.brirevex.issuesdb.R
import com.brirevex.issuesdb.data.Issue
import com.brirevex.issuesdb.data.IssueFilter
import com.brirevex.issuesdb.data.isOpen
import com.brirevex.issuesdb.ui.IssuesUiState
import com.brirevex.issuesdb.ui.components.ErrorBanner
import java.time.Instant
import java.time.ZoneId

/**
 * Issue list with Open/All filter, refresh, new-issue and send-queued actions, and status footers.
 */
@Composable
fun IssueListScreen(
    state: IssuesUiState,
    onFilter: (IssueFilter) -> Unit,
    onRefresh: () -> Unit,
    onSend: () -> Unit,
    onOpen: (Int) -> Unit,
    onNew: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(20.dp)
            .testTag("screen_list"),
    ) {
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineLarge)
        // The subtitle says whether the shown data came live or from the cache, based only on
        // state.sourceLive.
        Text(
            text = stringResource(if (state.sourceLive) R.string.list_subtitle_live else R.string.list_subtitle_cache),
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = 4.dp),
        )
        Row(
            modifier = Modifier.padding(top = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The chip's selection comes from state.filter, so it changes only after the caller
            // updates the state. Tapping the chip that is already selected still calls onFilter.
            FilterChip(
                selected = state.filter == IssueFilter.OPEN,
                onClick = { onFilter(IssueFilter.OPEN) },
                label = { Text(stringResource(R.string.filter_open)) },
                modifier = Modifier.testTag("filter_open"),
            )
            FilterChip(
                selected = state.filter == IssueFilter.ALL,
                onClick = { onFilter(IssueFilter.ALL) },
                label = { Text(stringResource(R.string.filter_all)) },
                modifier = Modifier.testTag("filter_all"),
            )
            // The weighted spacer takes up the free width, which pushes the New and Refresh
            // buttons to the right end of the row.
            Spacer(modifier = Modifier.weight(1f))
            TextButton(onClick = onNew, modifier = Modifier.testTag("btn_new")) {
                Text(stringResource(R.string.action_new))
            }
            TextButton(onClick = onRefresh, modifier = Modifier.testTag("btn_refresh")) {
                Text(stringResource(R.string.action_refresh))
            }
        }
        // The send button appears only when something is queued, while the outbox footer below
        // always shows the count, including zero.
        if (state.pendingCount > 0) {
            TextButton(
                onClick = onSend,
                modifier = Modifier
                    .padding(top = 4.dp)
                    .testTag("btn_send_queued"),
            ) {
                Text(stringResource(R.string.action_send_queued, state.pendingCount))
            }
        }
        // A notice is hidden whenever an error is set, so the error banner is then the only
        // message shown.
        state.notice?.let {
            if (state.error == null) {
                Text(
                    text = it,
                    modifier = Modifier.padding(top = 8.dp),
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.secondary,
                )
            }
        }
        if (state.error != null) {
            ErrorBanner(
                message = state.error,
                modifier = Modifier.padding(top = 12.dp),
            )
        }
        // The spinner shows only on a load with no issues yet; a refresh over an existing list
        // keeps the rows visible and shows no spinner.
        if (state.loading && state.issues.isEmpty()) {
            CircularProgressIndicator(
                modifier = Modifier
                    .padding(top = 24.dp)
                    .align(Alignment.CenterHorizontally)
                    .testTag("list_loading"),
            )
        }
        // The empty message needs all three conditions: not loading, no issues and no error. Its
        // wording depends on the filter, so Open with no results reads differently from All with
        // no results.
        if (!state.loading && state.issues.isEmpty() && state.error == null) {
            Text(
                text = stringResource(
                    if (state.filter == IssueFilter.OPEN) R.string.list_empty_open
                    else R.string.list_empty_all,
                ),
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.padding(top = 24.dp),
            )
        }
        // The weight makes the list fill the height left over, which keeps the footers pinned at
        // the bottom instead of pushed off screen.
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .padding(top = 8.dp),
        ) {
            // Rows are keyed by issueId, so ids must be unique within state.issues, because
            // LazyColumn rejects duplicate keys. Negative local-only ids work as keys like any
            // other.
            items(state.issues, key = { it.issueId }) { issue ->
                IssueRow(issue, onOpen)
            }
        }
        // The footer appears only once lookups are loaded, and it shows how many statuses,
        // categories and priorities there are.
        state.lookups?.let { lookups ->
            Text(
                text = stringResource(
                    R.string.lookups_loaded,
                    lookups.statuses.size,
                    lookups.categories.size,
                    lookups.priorities.size,
                ),
                modifier = Modifier
                    .padding(top = 8.dp)
                    .testTag("lookups_footer"),
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Text(
            text = stringResource(R.string.outbox_pending, state.pendingCount),
            modifier = Modifier.testTag("outbox_footer"),
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Conflicts are shown only when there are any, in the error colour to set them apart from
        // the plain pending count.
        if (state.conflictCount > 0) {
            Text(
                text = stringResource(R.string.outbox_conflict, state.conflictCount),
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.error,
            )
        }
        // The epoch milliseconds are converted to the device's default time zone. The ISO text
        // then has its 'T' replaced by a space and is cut to 16 characters, which gives the
        // yyyy-MM-dd HH:mm shape. If the seconds are zero, toString leaves them out, and the
        // result is still exactly 16 characters.
        state.lastPullAt?.let { ms ->
            Text(
                text = stringResource(
                    R.string.last_pull,
                    Instant.ofEpochMilli(ms)
                        .atZone(ZoneId.systemDefault())
                        .toLocalDateTime()
                        .toString()
                        .replace('T', ' ')
                        .take(16),
                ),
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Composable
private fun IssueRow(issue: Issue, onOpen: (Int) -> Unit) {
    // Padding is applied after clickable, so the tap area and ripple include the vertical padding.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onOpen(issue.issueId) }
            .padding(vertical = 12.dp)
            .testTag("issue_row"),
    ) {
        // A blank title falls back to the untitled string, so a row never shows empty heading
        // text.
        Text(
            text = issue.title.ifBlank { stringResource(R.string.untitled) },
            style = MaterialTheme.typography.titleLarge,
        )
        // Status, priority and flags joined into one line, skipping empty parts
        val meta = listOf(
            issue.statusName,
            issue.priorityName,
            if (!issue.dueDate.isBlank()) {
                // The due part is added only for a non-blank date. For example, status "Open",
                // priority "High", a blank due date, an active issue, dirty true and issueId -3
                // join as "Open · High · <queued> · <local only>", because the blank entries are
                // filtered out before joining.
                stringResource(R.string.due_prefix, issue.dueDate)
            } else {
                ""
            },
            if (!issue.active) stringResource(R.string.inactive) else "",
            if (issue.dirty) stringResource(R.string.queued) else "",
            if (issue.issueId < 0) stringResource(R.string.local_only) else "",
        ).filter { it.isNotBlank() }.joinToString(" · ")
        // The summary is tinted with the secondary colour for open issues and the muted variant
        // colour otherwise, according to the isOpen extension.
        Text(
            text = meta,
            style = MaterialTheme.typography.bodyLarge,
            color = if (issue.isOpen) MaterialTheme.colorScheme.secondary
            else MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // A fixed 2dp gap below the summary adds to the row's vertical padding.
        Spacer(modifier = Modifier.height(2.dp))
    }
}
