/*
 * Displays a short heading in upper case in the theme's surface1 colour. It uses the caption
 * style, with semibold weight and 0.5sp letter spacing layered on through copy.
 */
package me.didit.sdk.ui.components

import androidx.compose.ui.text.font.FontWeight

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Small uppercase section label
 */
@Composable
fun SectionLabel(
    text: String,
    modifier: Modifier = Modifier
) {
    Text(
        text = text.uppercase(),
        modifier = modifier,
        color = ThemeManager.surface1,
        style = DiditTypography.caption.copy(
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.5.sp
        )
    )
}
