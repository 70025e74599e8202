/*
 * Draws a 22dp circular radio mark in the theme's panel colour. A 2dp ring is full strength when
 * selected and 40% alpha otherwise.
 */
package me.didit.sdk.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import me.didit.sdk.ui.theme.ThemeManager

/**
 * Themed radio button indicator.
 */
@Composable
fun ThemedRadioIndicator(
    isSelected: Boolean,
    modifier: Modifier = Modifier
) {
    val borderColor = if (isSelected) ThemeManager.panel else ThemeManager.panel.copy(alpha = 0.4f)

    Box(
        modifier = modifier
            .size(22.dp)
            .border(2.dp, borderColor, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        // The dot appears only when selected. An 11dp dot inside a 22dp box with a 2dp ring leaves
        // 3.5dp of space on each side.
        if (isSelected) {
            Box(
                modifier = Modifier
                    .size(11.dp)
                    .background(ThemeManager.panel, CircleShape)
            )
        }
    }
}
