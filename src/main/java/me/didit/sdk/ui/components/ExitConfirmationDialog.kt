/*
 * Shows a modal that asks whether to leave, built on SdkAlertDialog, with both choices stacked in
 * the confirm slot: a full-width red exit button on top and the standard PrimaryButton for staying
 * underneath. Tapping exit calls onExit, while tapping stay or dismissing calls onStay. The caller
 * decides what each outcome does and must hide the dialog itself, since this function keeps no
 * visibility state.
 */
package me.didit.sdk.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.foundation.shape.RoundedCornerShape
import me.didit.sdk.R
import me.didit.sdk.ui.theme.DiditColors
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Exit confirmation dialog.
 *
 * Rendered with [SdkAlertDialog]; dismissing the dialog counts as staying.
 */
@Composable
fun ExitConfirmationDialog(
    onExit: () -> Unit,
    onStay: () -> Unit,
) {
    // dismissButton is null because the stay action already sits in the confirm column. The dialog
    // shape uses the panel radius with the theme background, unlike the button radius used inside.
    SdkAlertDialog(
        onDismiss = onStay,
        confirmButton = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = DiditDimensions.spacingSM),
                verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
            ) {
                // Destructive variant: red background, full-width.
                Button(
                    onClick = onExit,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(DiditDimensions.buttonHeight),
                    shape = RoundedCornerShape(ThemeManager.radiusButton),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = DiditColors.error,
                        contentColor = ThemeManager.buttonText1,
                    ),
                ) {
                    // ButtonDefaults.buttonColors sets this text to contentColor
                    // ThemeManager.buttonText1 on the DiditColors.error container.
                    Text(text = stringResource(R.string.exit_confirmation_exit))
                }
                // Secondary button below the destructive CTA.
                PrimaryButton(
                    text = stringResource(R.string.exit_confirmation_stay),
                    onClick = onStay,
                )
            }
        },
        dismissButton = null,
        title = {
            Text(text = stringResource(R.string.exit_confirmation_title))
        },
        text = {
            Text(text = stringResource(R.string.exit_confirmation_message))
        },
        shape = RoundedCornerShape(DiditDimensions.radiusPanel),
        containerColor = ThemeManager.background,
    )
}
