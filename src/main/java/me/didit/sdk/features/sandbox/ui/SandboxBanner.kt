/*
 * Draws a full-width sandbox notice: a small pill tag followed by a one-line body, both in the
 * pill text colour on a rounded surface. It reads the SDK's session step data when composed. It
 * draws nothing unless that data exists and is flagged as sandbox, so callers can place it
 * unconditionally.
 */
package me.didit.sdk.features.sandbox.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Inline tag followed by a one-line sandbox notice. Hidden unless
 * [DiditSdk.sessionStepData] is present and reports a sandbox session.
 */
@Composable
fun SandboxBanner(modifier: Modifier = Modifier) {
    // Returning early emits no layout at all, so the caller's modifier is never applied and takes
    // no space without session data.
    val data = DiditSdk.sessionStepData ?: return
    if (!data.isSandbox) return

    // Outer row adds the caller's modifier plus small horizontal and top insets. It has no bottom
    // inset, so any spacing below must come from the caller.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = DiditDimensions.spacingSM)
            .padding(top = DiditDimensions.spacingSM),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The inner row carries the background. RoundedCornerShape(10) means 10 percent of the
        // shorter side, so its corners grow with banner height, unlike the tag's full radius.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(ThemeManager.surface2, RoundedCornerShape(10))
                .padding(horizontal = DiditDimensions.spacingMD, vertical = DiditDimensions.spacingMD),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The tag background is the text colour at 15% alpha, so it stays tinted to match the
            // text in any theme.
            Text(
                text = stringResource(
                    R.string.sandbox_banner_tag,
                ),
                modifier = Modifier
                    .background(
                        ThemeManager.pillText.copy(alpha = 0.15f),
                        RoundedCornerShape(DiditDimensions.radiusFull),
                    )
                    .padding(horizontal = DiditDimensions.spacingSM, vertical = 3.dp),
                color = ThemeManager.pillText,
                style = DiditTypography.smallCaption.copy(
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Medium,
                ),
            )
            Spacer(modifier = Modifier.width(DiditDimensions.spacingXS))
            // weight(1f, fill = false) shrinks a long body to the leftover width, where it
            // ellipsizes on one line instead of pushing the tag out. Short text keeps its natural
            // width, so centring still applies to both items.
            Text(
                text = stringResource(
                    R.string.sandbox_banner_body,
                ),
                modifier = Modifier.weight(1f, fill = false),
                color = ThemeManager.pillText,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = DiditTypography.smallCaption.copy(
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                ),
            )
        }
    }
}
