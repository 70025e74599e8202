/*
 * Draws a rounded row in which every option becomes an equally wide segment, and the one equal to
 * `selected` is filled with the button colours. The picker holds no state of its own: a tap only
 * calls `onSelect`, so the fill moves only when the caller passes a new `selected`.
 */
package me.didit.sdk.features.kyb.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * A row of equally wide segments, one per option; the selected one is filled. Tapping a segment
 * reports its option.
 */
@Composable
internal fun SegmentedPicker(
    options: List<String>,
    selected: String,
    label: (String) -> String,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The 2 dp inner padding leaves a rim of panel colour around the filled segment, and the row
    // and each segment are clipped to the same button radius.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(ThemeManager.radiusButton))
            .background(ThemeManager.panel10)
            .padding(2.dp),
    ) {
        // Selection is plain string equality, so if `selected` is not in `options` no segment is
        // filled.
        options.forEach { option ->
            val isSelected = option == selected
            // weight(1f) shares the width evenly: with three options each segment gets a third of
            // the row inside the padding. `clickable` comes before the vertical padding, so the
            // whole padded segment takes the tap.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(ThemeManager.radiusButton))
                    .background(if (isSelected) ThemeManager.button1 else ThemeManager.panel10)
                    .clickable { onSelect(option) }
                    .padding(vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                // `label` only sets the shown text; `onSelect` still receives the raw option.
                Text(
                    text = label(option),
                    style = DiditTypography.caption.copy(fontWeight = FontWeight.Bold),
                    color = if (isSelected) ThemeManager.buttonText1 else ThemeManager.pillText,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}
