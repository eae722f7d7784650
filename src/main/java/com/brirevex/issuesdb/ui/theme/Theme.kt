/*
 * Builds a dark and a light Material 3 color scheme from the shared palette, and IssuesTheme picks
 * one of them. IssuesTheme wraps composable content in MaterialTheme with that scheme and the
 * shared Typography, so content inside it reads these values through MaterialTheme.
 */
package com.brirevex.issuesdb.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Text and icon colors for content on light and dark backgrounds and surfaces respectively.
 */
private val OnLight = Color(0xFF12211F)
private val OnDark = Color(0xFFE8F5F3)

/**
 * The dark scheme uses light teal as primary, with the dark surface color as its on-color; roles
 * not named here keep darkColorScheme's defaults.
 */
private val DarkColorScheme = darkColorScheme(
    primary = IssuesTealLight,
    onPrimary = IssuesSurfaceDark,
    secondary = IssuesTealLight,
    onSecondary = IssuesSurfaceDark,
    background = IssuesSurfaceDark,
    onBackground = OnDark,
    surface = IssuesSurfaceDark,
    onSurface = OnDark,
    surfaceVariant = Color(0xFF163330),
    onSurfaceVariant = OnDark,
    error = Color(0xFFFF8A80),
    onError = IssuesSurfaceDark,
    outline = Color(0xFF9FCDC7),
)

/**
 * The light scheme uses deep teal with white on-colors over pale surfaces; unnamed roles keep
 * lightColorScheme's defaults.
 */
private val LightColorScheme = lightColorScheme(
    primary = IssuesTeal,
    onPrimary = Color.White,
    secondary = IssuesTealDark,
    onSecondary = Color.White,
    background = IssuesSurfaceLight,
    onBackground = OnLight,
    surface = IssuesSurfaceLight,
    onSurface = OnLight,
    surfaceVariant = Color(0xFFD7EFEA),
    onSurfaceVariant = OnLight,
    error = IssuesError,
    onError = Color.White,
    outline = Color(0xFF3D5C58),
)

/**
 * darkTheme follows the system setting unless a caller passes a value explicitly.
 */
@Composable
fun IssuesTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme,
        typography = Typography,
        content = content,
    )
}
