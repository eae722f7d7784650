/*
 * Renders an editable form for one issue and keeps the user's edits in a local draft that starts
 * as a copy of the incoming issue. Each field edit replaces the draft with a modified copy, and
 * Save hands that draft to onSave. The draft is reseeded from the issue only when certain keys
 * change. When conflictServer is non-null, a banner shows the server's version and comments, and
 * two buttons pass the choice back to the caller. While loading is true every action button is
 * disabled.
 */
package com.brirevex.issuesdb.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.brirevex.issuesdb.R
import com.brirevex.issuesdb.data.Issue
import com.brirevex.issuesdb.data.Lookups
import com.brirevex.issuesdb.data.isOpen
import com.brirevex.issuesdb.ui.components.ErrorBanner
import com.brirevex.issuesdb.ui.components.LookupDropdown

@Composable
fun IssueDetailScreen(
    issue: Issue?,
    conflictServer: Issue?,
    lookups: Lookups?,
    loading: Boolean,
    error: String?,
    saveMessage: String?,
    onSave: (Issue) -> Unit,
    onTakeWebsite: () -> Unit,
    onKeepMine: () -> Unit,
    onBack: () -> Unit,
) {
    // remember has no key, so a new issue alone never replaces the draft; only the LaunchedEffect
    // below does that.
    var draft by remember { mutableStateOf(issue) }
    // Reset the local edits whenever the loaded issue changes in a relevant way.
    LaunchedEffect(issue?.issueId, issue?.dirty, issue?.comments, issue?.title, issue?.version) {
        // Reseeding throws away unsaved edits. The keys cover only id, dirty, comments, title and
        // version, so an upstream change to, say, description alone leaves the draft as it is.
        draft = issue
    }
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp)
            .testTag("screen_detail"),
    ) {
        TextButton(onClick = onBack, modifier = Modifier.testTag("btn_back")) {
            Text(stringResource(R.string.back))
        }
        // Banners and the back button sit above the early return below, so they still show when
        // there is no draft.
        error?.let { ErrorBanner(it, Modifier.padding(top = 8.dp)) }
        saveMessage?.let {
            Text(
                it,
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.secondary,
                modifier = Modifier.padding(top = 8.dp).testTag("save_message"),
            )
        }
        // A blank server comment is shown as a dash, so the banner never ends in an empty slot.
        conflictServer?.let { server ->
            ErrorBanner(
                stringResource(
                    R.string.conflict_banner,
                    server.version,
                    server.comments.ifBlank { "—" },
                ),
                modifier = Modifier.padding(top = 8.dp),
            )
            // Both resolution buttons only call back to the caller; this screen neither merges
            // versions nor clears the conflict itself.
            Button(
                onClick = onTakeWebsite,
                enabled = !loading,
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp).testTag("btn_take_website"),
            ) {
                Text(stringResource(R.string.take_website))
            }
            TextButton(
                onClick = onKeepMine,
                enabled = !loading,
                modifier = Modifier.fillMaxWidth().testTag("btn_keep_mine"),
            ) {
                Text(stringResource(R.string.keep_mine))
            }
        }
        // The spinner appears only while nothing has loaded yet; a reload that already has an
        // issue keeps the form on screen.
        if (loading && issue == null) {
            CircularProgressIndicator(Modifier.padding(top = 24.dp))
        }
        // With a null draft the rest of the column is skipped. This happens when the first issue
        // was null and the effect has not yet copied a loaded one in.
        val current = draft ?: return@Column
        Text(
            text = if (current.issueId < 0) {
                stringResource(R.string.local_issue_title)
            } else {
                stringResource(R.string.issue_title_id, current.issueId)
            },
            style = MaterialTheme.typography.headlineLarge,
            modifier = Modifier.padding(top = 8.dp),
        )
        Text(
            text = when {
                current.dirty -> stringResource(R.string.badge_queued)
                isOpen(current) -> stringResource(R.string.badge_open)
                else -> stringResource(R.string.badge_not_open)
            },
            style = MaterialTheme.typography.titleLarge,
            color = MaterialTheme.colorScheme.secondary,
            modifier = Modifier.padding(top = 8.dp),
        )
        OutlinedTextField(
            value = current.title,
            onValueChange = { draft = current.copy(title = it) },
            label = { Text(stringResource(R.string.field_title)) },
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp).testTag("field_title"),
        )
        // Without lookups, the status, category and priority pickers are left out and those fields
        // keep the values from the draft.
        lookups?.let { lk ->
            LookupDropdown(
                label = stringResource(R.string.field_status),
                options = lk.statuses,
                selectedId = current.statusId,
                onSelect = { draft = current.copy(statusId = it.id, statusName = it.name) },
            )
            LookupDropdown(
                label = stringResource(R.string.field_category),
                options = lk.categories,
                selectedId = current.categoryId,
                onSelect = { draft = current.copy(categoryId = it.id, categoryName = it.name) },
            )
            LookupDropdown(
                label = stringResource(R.string.field_priority),
                options = lk.priorities,
                selectedId = current.priorityId,
                onSelect = { draft = current.copy(priorityId = it.id, priorityName = it.name) },
            )
        }
        OutlinedTextField(
            value = current.assignedTo,
            onValueChange = { draft = current.copy(assignedTo = it) },
            label = { Text(stringResource(R.string.field_assigned_to)) },
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
        )
        OutlinedTextField(
            value = current.openedBy,
            onValueChange = { draft = current.copy(openedBy = it) },
            label = { Text(stringResource(R.string.field_opened_by)) },
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
        )
        // Dates are plain strings here and are passed on exactly as typed, with no parsing or
        // checks.
        OutlinedTextField(
            value = current.openedDate,
            onValueChange = { draft = current.copy(openedDate = it) },
            label = { Text(stringResource(R.string.field_opened_date)) },
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
        )
        OutlinedTextField(
            value = current.dueDate,
            onValueChange = { draft = current.copy(dueDate = it) },
            label = { Text(stringResource(R.string.field_due_date)) },
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
        )
        OutlinedTextField(
            value = current.description,
            onValueChange = { draft = current.copy(description = it) },
            label = { Text(stringResource(R.string.field_description)) },
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            minLines = 3,
        )
        OutlinedTextField(
            value = current.comments,
            onValueChange = { draft = current.copy(comments = it) },
            label = { Text(stringResource(R.string.field_comments)) },
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp).testTag("field_comments"),
            minLines = 3,
        )
        Row(Modifier.padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.field_active), Modifier.weight(1f))
            // Turning the switch off only edits the draft. Nothing is stored until Save is
            // pressed.
            Switch(
                checked = current.active,
                onCheckedChange = { draft = current.copy(active = it) },
            )
        }
        // Version is shown but cannot be edited; the draft keeps the value it was seeded with.
        Text(
            "${stringResource(R.string.field_version)}: ${current.version}",
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = 8.dp),
        )
        Button(
            onClick = { draft?.let(onSave) },
            enabled = !loading,
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp).testTag("btn_save_local"),
        ) {
            Text(stringResource(R.string.save_local))
        }
    }
}
