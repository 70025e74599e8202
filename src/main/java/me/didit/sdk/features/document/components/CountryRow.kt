/*
 * Renders one selectable country entry as a full-width rounded row: the remote flag, the country
 * name, then a themed radio indicator at the far end. The caller owns the selection state and
 * passes in isSelected and onClick. The row stores no state of its own and shows selection only
 * through a faint background overlay and the indicator.
 */
package me.didit.sdk.features.document.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import me.didit.sdk.models.Country
import me.didit.sdk.ui.components.RemoteFlagView
import me.didit.sdk.ui.components.ThemedRadioIndicator
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

@Composable
fun CountryRow(
    country: Country,
    isSelected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // The same shape goes to clip and to background, so the fill and the click ripple both stay
    // inside the 8dp corners. Clip comes before clickable, which is why the ripple is rounded too.
    val shape = RoundedCornerShape(8.dp)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            // Highlight the selected row with a faint overlay
            .background(if (isSelected) Color.White.copy(alpha = 0.03f) else Color.Transparent, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = DiditDimensions.spacingMD, vertical = DiditDimensions.spacingSM),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Flag image
        RemoteFlagView(
            countryCode = country.code,
            size = 32.dp
        )
        
        // Fixed gap between flag and name; the name then takes weight(1f), so it fills the
        // remaining width and pushes the radio indicator to the end.
        Spacer(modifier = Modifier.width(DiditDimensions.spacingMD))
        
        // Country name
        Text(
            text = country.name,
            style = DiditTypography.body,
            color = ThemeManager.secondary,
            modifier = Modifier.weight(1f)
        )
        
        // Radio indicator
        ThemedRadioIndicator(isSelected = isSelected)
    }
}
