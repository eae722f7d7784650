/*
 * Draws one error message as a full-width strip in the theme's error colours.
 */
package com.brirevex.issuesdb.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/** A message on the error colour, across the screen's width. */
@Composable
fun ErrorBanner(message: String, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, and full width and the error_banner tag are always added
    // after it; tests find the banner by that tag.
    Surface(
        color = MaterialTheme.colorScheme.error,
        contentColor = MaterialTheme.colorScheme.onError,
        shape = MaterialTheme.shapes.small,
        modifier = modifier.fillMaxWidth().testTag("error_banner"),
    ) {
        // The padding sits on the text, inside the coloured surface.
        Text(message, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.padding(12.dp))
    }
}
