/*
 * ARGB brand colors that Theme.kt combines into its light and dark Material color schemes.
 */
package com.brirevex.issuesdb.ui.theme

import androidx.compose.ui.graphics.Color

val IssuesTeal = Color(0xFF0F3D3A)
val IssuesTealLight = Color(0xFF2A9B90)
val IssuesTealDark = Color(0xFF0A2C2A)
val IssuesSurfaceLight = Color(0xFFF3FAF8)
val IssuesSurfaceDark = Color(0xFF0B1F1D)
val IssuesError = Color(0xFFB71C1C)
