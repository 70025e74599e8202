/*
 * Holds two composable lambdas with a RowScope receiver, each drawing one localized label for use
 * as button content. Because they are vals on an object, each lambda is created once and every
 * caller shares it.
 */
package me.didit.sdk.features.sandbox.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import me.didit.sdk.R
import me.didit.sdk.ui.theme.DiditColors
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/** Button labels used by the sandbox scenario picker. */
internal object ComposableSingletons {

    /**
     * Retry label, drawn in the error colour on the small caption style raised to medium weight.
     */
    internal val lambda_1: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(
                R.string.sandbox_picker_retry,
            ),
            color = DiditColors.error,
            style = DiditTypography.smallCaption.copy(
                fontWeight = FontWeight.Medium,
            ),
        )
    }

    /**
     * Start-without label, drawn on the plain small caption style in the theme's secondary colour.
     */
    internal val lambda_2: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(
                R.string.sandbox_picker_start_without,
            ),
            color = ThemeManager.secondary,
            style = DiditTypography.smallCaption,
        )
    }
}
