/*
 * Renders one selectable proof-of-address document option as a rounded row with an icon, a
 * localized name and a radio-style indicator. PoaDocumentCard lays out the row and passes
 * isSelected to the private PoaRadioIndicator, which draws the ring and dot. The row background
 * stays the same either way, so only the indicator shows the selection. Tapping only calls
 * onClick, so the caller must hold and update the selection.
 */
package me.didit.sdk.features.poa.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.didit.sdk.models.session.POADocumentType
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Selectable document type card pill.
 */
@Composable
fun PoaDocumentCard(
    documentType: POADocumentType,
    isSelected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // The same shape is used for both clip and background, and clip comes before clickable, so the
    // touch ripple stays inside the rounded corners.
    val shape = RoundedCornerShape(ThemeManager.radiusButton)
    val bgColor = ThemeManager.surface2
    val fgColor = ThemeManager.pillText

    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(bgColor, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = DiditDimensions.spacingLG, vertical = DiditDimensions.spacingMD),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null contentDescription treats the icon as decorative, because the Text beside it
        // already names the document type.
        Icon(
            painter = painterResource(documentType.iconResId),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = fgColor
        )

        Spacer(modifier = Modifier.width(DiditDimensions.spacingMD))

        // weight(1f) takes all remaining width, which pushes the indicator to the far right
        // whatever the name's length.
        Text(
            text = stringResource(documentType.displayNameResId),
            color = fgColor,
            style = DiditTypography.body,
            modifier = Modifier.weight(1f)
        )

        // Radio indicator
        PoaRadioIndicator(isSelected = isSelected)
    }
}

@Composable
private fun PoaRadioIndicator(
    isSelected: Boolean,
    modifier: Modifier = Modifier
) {
    val dotColor = ThemeManager.panel
    // Unselected uses the same panel color at 40% alpha, so the ring dims rather than changing
    // hue.
    val outlineColor = if (isSelected) dotColor else dotColor.copy(alpha = 0.4f)

    Box(
        modifier = modifier
            .size(22.dp)
            .border(2.dp, outlineColor, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        // The 12dp dot is centered in the 22dp box, leaving (22 − 12) / 2 = 5dp per side, or a 3dp
        // gap inside the 2dp border.
        if (isSelected) {
            Box(
                modifier = Modifier
                    .size(12.dp)
                    .background(dotColor, CircleShape)
            )
        }
    }
}
