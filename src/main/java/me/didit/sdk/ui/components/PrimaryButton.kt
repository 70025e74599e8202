/*
 * Renders a full-width, fixed-height themed button that shows either its label or a spinner. Two
 * flags work independently: enabled = false dims the button to half opacity and blocks clicks.
 * loading = true also blocks clicks and swaps the label for a progress indicator, but leaves the
 * opacity unchanged.
 */
package me.didit.sdk.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Primary Button - loading state support
 */

@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false
) {
    // The disabled colors equal the normal ones, which cancels Material's own disabled look. The
    // only visual cue for enabled = false is the 0.5 alpha, so a loading button stays fully opaque
    // while ignoring taps.
    Button(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .height(DiditDimensions.buttonHeight)
            .alpha(if (!enabled) 0.5f else 1f),
        enabled = enabled && !loading,
        shape = RoundedCornerShape(ThemeManager.radiusButton),
        colors = ButtonDefaults.buttonColors(
            containerColor = ThemeManager.button1,
            contentColor = ThemeManager.buttonText1,
            disabledContainerColor = ThemeManager.button1,
            disabledContentColor = ThemeManager.buttonText1
        )
    ) {
        // The width comes from fillMaxWidth and the height from buttonHeight, so swapping the
        // label for the spinner does not resize the button.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = ThemeManager.buttonText1,
                strokeWidth = 2.5.dp
            )
        } else {
            Text(
                text = text,
                style = DiditTypography.button
            )
        }
    }
}
