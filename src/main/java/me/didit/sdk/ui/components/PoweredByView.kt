/*
 * Draws a full-width, vertically centered row holding a caption-styled "Powered by" string from
 * resources, followed by AppLogoSmall.
 */
package me.didit.sdk.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import me.didit.sdk.R
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Powered By View
 * Displays the "Powered by" text next to the small app logo
 */

@Composable
fun PoweredByView(
    modifier: Modifier = Modifier
) {
    // spacedBy with CenterHorizontally puts spacingSM between the text and the logo and centers
    // the pair as one group across the full width.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = DiditDimensions.spacingSM),
        horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = stringResource(id = R.string.common_powered_by),
            style = DiditTypography.caption,
            color = ThemeManager.secondary
        )
        // Coming after the text, the logo sits to its right in left-to-right layouts.
        AppLogoSmall()
    }
}
