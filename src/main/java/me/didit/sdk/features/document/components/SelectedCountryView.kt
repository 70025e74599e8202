/*
 * Renders a labeled country field: a section label above a rounded, tinted row that shows the
 * chosen country's flag and name, or a prompt string when no country is given. Taps on the row go
 * to the caller's onClick. The same showDropdownIndicator flag both enables clicking and shows the
 * trailing arrow, so passing false gives a fixed, read-only country display. The view holds no
 * state and only reflects the country passed in.
 */
package me.didit.sdk.features.document.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.models.Country
import me.didit.sdk.ui.components.RemoteFlagView
import me.didit.sdk.ui.components.SectionLabel
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * A null country shows the prompt text instead of a flag and name. onClick has no default and
 * comes last, so callers can pass it as a trailing lambda.
 */
@Composable
internal fun SelectedCountryView(
    country: Country?,
    showDropdownIndicator: Boolean = true,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // One shape is shared by clip and background, and clip comes before clickable, so the press
    // ripple stays inside the same rounded corners as the fill.
    val shape = RoundedCornerShape(ThemeManager.radiusButton)
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
        horizontalAlignment = Alignment.Start,
    ) {
        SectionLabel(
            text = stringResource(R.string.document_country_label),
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(color = ThemeManager.surface2, shape = shape)
                // Only tappable while the dropdown indicator is shown
                .clickable(
                    enabled = showDropdownIndicator,
                    onClick = onClick,
                )
                .padding(
                    horizontal = DiditDimensions.spacingMD,
                    vertical = DiditDimensions.spacingSM,
                ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Only a non-null country has a code for the remote flag, so the flag and its spacer
            // appear only in this branch.
            if (country != null) {
                RemoteFlagView(
                    countryCode = country.code,
                    size = 24.dp,
                )
                Spacer(modifier = Modifier.width(DiditDimensions.spacingMD))
                // weight(1f) makes the name take all width left after the flag, which pushes the
                // arrow icon to the trailing edge.
                Text(
                    text = country.name,
                    modifier = Modifier.weight(1f),
                    color = ThemeManager.pillText,
                    style = DiditTypography.body,
                )
            } else {
                // This placeholder uses the same weight, color and style as the country name, so
                // the row keeps its layout and the arrow stays at the end when nothing is
                // selected.
                Text(
                    text = stringResource(R.string.document_select_country),
                    modifier = Modifier.weight(1f),
                    color = ThemeManager.pillText,
                    style = DiditTypography.body,
                )
            }

            // With the flag false the arrow is dropped and the row is not clickable, so there is
            // no visual cue to tap a row that does nothing.
            if (showDropdownIndicator) {
                Icon(
                    imageVector = Icons.Default.KeyboardArrowDown,
                    contentDescription = "Select country",
                    modifier = Modifier.size(24.dp),
                    tint = ThemeManager.surface1,
                )
            }
        }
    }
}
