/*
 * Renders a tappable card for one document type, with the icon and label looked up from the type's
 * resource ids and a private radio indicator that reflects isSelected. The caller supplies both
 * the selection state and the click handler. The card background stays ThemeManager.surface2
 * whether or not the card is selected, so the indicator is the only visual cue for selection. The
 * corner radius follows the theme's button radius.
 */
package me.didit.sdk.features.document.components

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
import me.didit.sdk.models.DocumentType
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

@Composable
fun DocumentSelectorCard(
    documentType: DocumentType,
    isSelected: Boolean,
    countryCode: String? = null,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // Modifier order matters here: clip precedes clickable so the ripple is rounded, and padding
    // comes last so the whole padded area, not just the content, responds to taps.
    val shape = RoundedCornerShape(ThemeManager.radiusButton)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(ThemeManager.surface2, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = DiditDimensions.spacingLG, vertical = DiditDimensions.spacingMD),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The label beside the icon already names the type, so the icon has no content description
        // and is skipped by accessibility services.
        Icon(
            painter = painterResource(documentType.getIconResId()),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = ThemeManager.pillText
        )
        
        Spacer(modifier = Modifier.width(DiditDimensions.spacingMD))
        
        // weight(1f) lets the label fill the space between the icon and the indicator, keeping the
        // indicator right-aligned regardless of label length.
        Text(
            text = stringResource(documentType.getStringResId()),
            style = DiditTypography.body,
            color = ThemeManager.pillText,
            modifier = Modifier.weight(1f)
        )

        RadioIndicator(isSelected = isSelected)
    }
}

/**
 * Draws an 18dp circle outlined 2dp in ThemeManager.panel, at 40% alpha when unselected. When
 * selected, a 10dp filled dot in the same colour is centred inside it. The inner diameter is 18 −
 * 2×2 = 14dp, so the dot leaves a 2dp gap to the ring on each side.
 */
@Composable
private fun RadioIndicator(
    isSelected: Boolean,
    modifier: Modifier = Modifier
) {
    val primaryColor = ThemeManager.panel

    Box(
        modifier = modifier
            .size(18.dp)
            .border(
                width = 2.dp,
                color = if (isSelected) primaryColor else primaryColor.copy(alpha = 0.4f),
                shape = CircleShape
            ),
        contentAlignment = Alignment.Center
    ) {
        if (isSelected) {
            Box(
                modifier = Modifier
                    .size(10.dp)
                    .background(ThemeManager.panel, CircleShape)
            )
        }
    }
}
