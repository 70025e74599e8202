/*
 * Draws a thin translucent divider that spans its parent's content width plus the parent's
 * horizontal padding on both sides. A custom layout step reports only the parent's width to the
 * layout but measures the line wider and shifts it left. The line therefore bleeds into the
 * padding without taking any extra space from its siblings.
 */
package me.didit.sdk.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Horizontal 1dp separator line whose left and right edges extend past the
 * parent's horizontal padding.
 */
@Composable
internal fun ButtonSeparator(parentHorizontalPadding: Dp = DiditDimensions.spacingLG) {
    // Converted once to whole pixels, so the widening and the left shift use exactly the same
    // integer amount.
    val overflowPx = with(LocalDensity.current) { parentHorizontalPadding.roundToPx() }
    Box(
        modifier = Modifier
            .layout { measurable, constraints ->
                val parentWidth = constraints.maxWidth
                // For example, a maxWidth of 300px with an overflow of 48px gives 300 + 2 * 48 =
                // 396px. The later fillMaxWidth then fills this widened bound.
                val width = overflowPx * 2 + parentWidth
                val widened = constraints.copy(maxWidth = width)
                val placeable = measurable.measure(widened)
                // The reported size stays at the parent's width, so the extra width spills
                // outside. Placing at -overflowPx centres it, spanning -48 to 348 in the example.
                layout(parentWidth, placeable.height) {
                    placeable.placeRelative(-overflowPx, 0)
                }
            }
            .fillMaxWidth()
            .height(1.dp)
            .background(ThemeManager.secondary.copy(alpha = 0.2f)),
    )
}
