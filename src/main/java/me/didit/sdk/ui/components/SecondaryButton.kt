/*
 * Renders a full-width Material 3 button in the theme's secondary button colours. It shows a
 * spinner while loading, and otherwise an optional leading icon followed by the label.
 */
package me.didit.sdk.ui.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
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
 * Secondary button using the theme's secondary button colours.
 */
@Composable
fun SecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    leadingIcon: @Composable (() -> Unit)? = null
) {
    // Loading blocks clicks just as a false enabled flag does. For example, enabled=true with
    // loading=true gives isEnabled=false.
    val isEnabled = enabled && !loading

    // The alpha depends on enabled alone, so a loading button stays fully opaque. The disabled
    // colours equal the normal ones, so this 50% fade is the only visual sign of enabled=false.
    Button(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .height(DiditDimensions.buttonHeight)
            .alpha(if (enabled) 1f else 0.5f),
        enabled = isEnabled,
        shape = RoundedCornerShape(ThemeManager.radiusButton),
        colors = ButtonDefaults.buttonColors(
            containerColor = ThemeManager.button2,
            contentColor = ThemeManager.buttonText2,
            disabledContainerColor = ThemeManager.button2,
            disabledContentColor = ThemeManager.buttonText2
        )
    ) {
        // While loading, the spinner replaces both the icon and the text.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = ThemeManager.buttonText2,
                strokeWidth = 2.5.dp
            )
        } else {
            leadingIcon?.invoke()
            // The gap is added only when an icon was passed, so text-only buttons get no leading
            // space.
            if (leadingIcon != null) {
                Spacer(modifier = Modifier.width(DiditDimensions.spacingSM))
            }
            Text(
                text = text,
                style = DiditTypography.button
            )
        }
    }
}
