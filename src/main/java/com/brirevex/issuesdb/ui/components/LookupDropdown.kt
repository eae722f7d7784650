/*
 * A full-width button names the selected lookup item and opens a menu of every option, and a pick
 * is reported through onSelect.
 */
package com.brirevex.issuesdb.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.brirevex.issuesdb.data.LookupItem

/** A button showing the selected item's name; it opens a menu of [options] by name. */
@Composable
fun LookupDropdown(
    label: String,
    options: List<LookupItem>,
    selectedId: Int,
    onSelect: (LookupItem) -> Unit,
) {
    // Only the menu's open state lives here; the selection itself always comes from the caller's
    // selectedId.
    var expanded by remember { mutableStateOf(false) }
    Box(Modifier.fillMaxWidth().padding(top = 12.dp)) {
        // The tag follows the label, as in dropdown_Priority, and tests use it to reach the
        // button.
        OutlinedButton(
            onClick = { expanded = true },
            modifier = Modifier.fillMaxWidth().testTag("dropdown_$label"),
        ) {
            // An id that matches no option, such as one missing from the lookups, shows a dash
            // instead of a name.
            Text("$label: ${options.firstOrNull { it.id == selectedId }?.name ?: "—"}")
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // The menu closes before onSelect runs, and the button text changes only once the
            // caller passes the new selectedId back.
            options.forEach { item ->
                DropdownMenuItem(
                    text = { Text(item.name) },
                    onClick = {
                        expanded = false
                        onSelect(item)
                    },
                )
            }
        }
    }
}
