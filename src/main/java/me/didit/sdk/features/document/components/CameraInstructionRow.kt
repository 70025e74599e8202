/*
 * Shows the camera tips before a document capture. A private helper draws one tip as an icon
 * followed by a caption, both in white. CameraInstructionsSection stacks three of these tips, each
 * with its own drawable and string resource.
 */
package me.didit.sdk.features.document.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.graphics.Color
import me.didit.sdk.R
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography

/**
 * Lays out one tip: a 20dp icon, a theme-defined gap, then caption text. Because
 * contentDescription is null, accessibility services skip the icon and read only the text.
 */
@Composable
private fun CameraInstructionRow(
    iconResId: Int,
    text: String,
    modifier: Modifier = Modifier
) {
    // CenterVertically keeps the icon level with the middle of the caption, even when a long
    // translated string wraps to several lines.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier
    ) {
        Icon(
            painter = painterResource(id = iconResId),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Color.White
        )
        Spacer(modifier = Modifier.width(DiditDimensions.spacingSM))
        Text(
            text = text,
            style = DiditTypography.caption,
            color = Color.White
        )
    }
}

/**
 * Horizontally centered list of the three camera recommendations shown before capturing a document.
 */
@Composable
fun CameraInstructionsSection(modifier: Modifier = Modifier) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Center
    ) {
        // The Column shrinks to fit its widest tip, and the outer Row centres that block.
        // Alignment.Start then lines every tip up on one shared left edge.
        Column(
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingXS),
            horizontalAlignment = Alignment.Start
        ) {
            CameraInstructionRow(
                iconResId = R.drawable.ic_sun_max,
                text = stringResource(R.string.document_camera_recommendation_1)
            )
            CameraInstructionRow(
                iconResId = R.drawable.ic_eye,
                text = stringResource(R.string.document_camera_recommendation_2)
            )
            CameraInstructionRow(
                iconResId = R.drawable.ic_nosign,
                text = stringResource(R.string.document_camera_recommendation_3)
            )
        }
    }
}
