/*
 * Shows an inline status pill for an upload, chosen from an UploadStatusState. While uploading or
 * processing, it shows a centered pill with caller-supplied text and a spinner. Both error kinds
 * show a full-width error banner with the state's own message. Any other state draws nothing.
 * UploadInlineStatusView only dispatches on the state, and the two private pills do the drawing,
 * each applying the caller's modifier to its outermost row.
 */
package me.didit.sdk.features.document.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.features.document.upload.UploadStatusState
import me.didit.sdk.ui.theme.DiditColors
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

@Composable
internal fun UploadInlineStatusView(
    uploadStatus: UploadStatusState,
    processingText: String,
    modifier: Modifier = Modifier,
) {
    // Uploading and Processing share one pill, and its text comes from processingText, not from
    // the state. The else branch emits no UI at all, so the pill's space collapses in any other
    // state.
    when (uploadStatus) {
        is UploadStatusState.Uploading, is UploadStatusState.Processing -> {
            ProcessingPill(
                text = processingText,
                modifier = modifier,
            )
        }
        is UploadStatusState.Error -> {
            ErrorPill(
                message = uploadStatus.message,
                modifier = modifier,
            )
        }
        is UploadStatusState.DocumentNotAllowedError -> {
            ErrorPill(
                message = uploadStatus.message,
                modifier = modifier,
            )
        }
        else -> Unit
    }
}

@Composable
private fun ProcessingPill(
    text: String,
    modifier: Modifier,
) {
    val shape = RoundedCornerShape(ThemeManager.radiusButton)
    // The outer row fills the width and centers its child, so the pill itself is only as wide as
    // its text and spinner.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
    ) {
        // Background and border use the same shape. Padding comes after both, so the text and
        // spinner are inset inside the 1dp outline.
        Row(
            modifier = Modifier
                .background(color = ThemeManager.background, shape = shape)
                .border(
                    width = 1.dp,
                    color = ThemeManager.surface2,
                    shape = shape,
                )
                .padding(
                    horizontal = DiditDimensions.spacingLG,
                    vertical = DiditDimensions.spacingSM,
                ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
        ) {
            // maxLines = 1 keeps the pill to one line, so long processing text is cut off rather
            // than making the pill taller.
            Text(
                text = text,
                color = ThemeManager.primary,
                maxLines = 1,
                style = DiditTypography.body,
            )
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = ThemeManager.button1,
                strokeWidth = 2.dp,
            )
        }
    }
}

@Composable
private fun ErrorPill(
    message: String,
    modifier: Modifier,
) {
    // Unlike the processing pill, this banner fills the full width. Its background is the error
    // color at 20% alpha, while the icon and text use the full-strength color, so they stand out
    // against it.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(
                color = DiditColors.error.copy(alpha = 0.2f),
                shape = RoundedCornerShape(DiditDimensions.radiusSmall),
            )
            .padding(DiditDimensions.spacingMD),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
    ) {
        // contentDescription is null because the icon is decorative. Screen readers get the
        // meaning from the message text that follows.
        Icon(
            painter = painterResource(R.drawable.ic_close_circle_fill),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = DiditColors.error,
        )
        // weight(1f) gives the message all the width left after the icon. With no maxLines, a long
        // message wraps onto several lines instead of being cut off.
        Text(
            text = message,
            modifier = Modifier.weight(1f),
            color = DiditColors.error,
            style = DiditTypography.body.copy(fontWeight = FontWeight.Normal),
        )
    }
}
