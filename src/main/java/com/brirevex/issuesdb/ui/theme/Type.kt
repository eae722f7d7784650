/*
 * Four sans-serif text styles, from 28sp bold headlines down to 14sp medium labels, are bundled
 * into the Typography that IssuesTheme passes to MaterialTheme.
 */
package com.brirevex.issuesdb.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Each style's line height is 4 to 8sp above its font size, for example 28sp text on a 36sp line.
 */
private val headlineLarge = TextStyle(
    fontFamily = FontFamily.SansSerif,
    fontWeight = FontWeight.Bold,
    fontSize = 28.sp,
    lineHeight = 36.sp,
)

private val titleLarge = TextStyle(
    fontFamily = FontFamily.SansSerif,
    fontWeight = FontWeight.SemiBold,
    fontSize = 20.sp,
    lineHeight = 26.sp,
)

private val bodyLarge = TextStyle(
    fontFamily = FontFamily.SansSerif,
    fontWeight = FontWeight.Normal,
    fontSize = 16.sp,
    lineHeight = 24.sp,
)

private val labelLarge = TextStyle(
    fontFamily = FontFamily.SansSerif,
    fontWeight = FontWeight.Medium,
    fontSize = 14.sp,
    lineHeight = 20.sp,
)

/**
 * Only these four roles are overridden; every other Typography role keeps its Material 3 default.
 */
val Typography = Typography(
    headlineLarge = headlineLarge,
    titleLarge = titleLarge,
    bodyLarge = bodyLarge,
    labelLarge = labelLarge,
)
