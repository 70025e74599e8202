/*
 * Measures each child once with its minimum size constraints dropped, groups the results into rows
 * greedily, then places them row by row. The measure pass keeps per-row widths, heights and
 * placeables, which the layout pass reads back to compute x offsets. The container size is the
 * widest row by the summed row heights plus gaps, both clamped to the incoming constraints.
 */
package me.didit.sdk.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Places children left to right and wraps to a new row when the next child
 * would exceed the available width. Rows can optionally be centered.
 */
@Composable
internal fun DiditFlowRow(
    modifier: Modifier = Modifier,
    horizontalSpacing: Dp = 0.dp,
    verticalSpacing: Dp = 0.dp,
    centerRows: Boolean = false,
    content: @Composable () -> Unit,
) {
    Layout(
        modifier = modifier,
        content = content,
        measurePolicy = { measurables, constraints ->
            val hSpacingPx = horizontalSpacing.roundToPx()
            val vSpacingPx = verticalSpacing.roundToPx()

            data class Row(
                val widths: MutableList<Int> = mutableListOf(),
                val heights: MutableList<Int> = mutableListOf(),
                val placeables: MutableList<Placeable> = mutableListOf(),
            )

            val rows = mutableListOf<Row>()
            var currentRow = Row()
            var currentWidth = 0
            val childConstraints = constraints.copy(minWidth = 0, minHeight = 0)

            measurables.forEach { measurable ->
                val placeable = measurable.measure(childConstraints)

                // A child starts a new row only if the current row already holds something, so a
                // child wider than maxWidth still gets a row of its own. Example: maxWidth 100,
                // spacing 8, row width 60, next child 40 gives 60+8+40 = 108 > 100, so it wraps.
                if (currentRow.widths.isNotEmpty() && currentWidth + hSpacingPx + placeable.width > constraints.maxWidth) {
                    rows.add(currentRow)
                    currentRow = Row()
                    currentWidth = 0
                }

                // Spacing is counted only between children, so a row of widths 30 and 40 with
                // spacing 8 measures 78.
                currentWidth += if (currentRow.widths.isEmpty()) placeable.width else hSpacingPx + placeable.width
                currentRow.widths.add(placeable.width)
                currentRow.heights.add(placeable.height)
                currentRow.placeables.add(placeable)
            }
            if (currentRow.widths.isNotEmpty()) rows.add(currentRow)

            val rowWidths = rows.map { row ->
                row.widths.sum() + hSpacingPx * (row.widths.size - 1)
            }
            val rowHeights = rows.map { row ->
                row.heights.maxOrNull() ?: 0
            }
            val flowWidth = rowWidths.maxOrNull() ?: 0
            val width = flowWidth.coerceIn(constraints.minWidth, constraints.maxWidth)
            val height = (rowHeights.sum() + vSpacingPx * (rows.size - 1).coerceAtLeast(0))
                .coerceIn(constraints.minHeight, constraints.maxHeight)

            layout(width, height) {
                var yPos = 0
                rows.forEachIndexed { rowIndex, row ->
                    var xPos = 0
                    if (centerRows) {
                        // Centering uses the clamped container width, and a row wider than it
                        // stays at x 0 rather than shifting left. Example: width 200 and row 150
                        // give x 25.
                        xPos = ((width - rowWidths[rowIndex]) / 2).coerceAtLeast(0)
                    }
                    row.widths.forEachIndexed { index, rowWidth ->
                        row.placeables[index].place(xPos, yPos)
                        xPos += rowWidth + hSpacingPx
                    }
                    // Vertical spacing is added after every row, including the last, but yPos is
                    // not read again after the final row, so the measured height does not include
                    // that trailing gap.
                    yPos += rowHeights[rowIndex] + vSpacingPx
                }
            }
        },
    )
}
