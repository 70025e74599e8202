/*
 * Holds prebuilt composable lambdas that other UI components pass in as content slots: a centred
 * text line, an empty image slot, and the text pieces of an exit confirmation dialog. Because each
 * lambda is stored in a val of an object, it is created once. The same instance is handed over on
 * every recomposition.
 */
package me.didit.sdk.ui.components

import F5.M_2
import F5.h_2
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import me.didit.sdk.R
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

internal object ComposableSingletons {

    object ThinkingTextKt {
        /**
         * Takes one string per call and draws it centred in the caption style, using the
         * onBackground theme colour.
         */
        internal val lambda_1: @Composable (String) -> Unit = { line ->
            Text(
                text = line,
                color = ThemeManager.onBackground,
                textAlign = TextAlign.Center,
                style = DiditTypography.caption,
            )
        }
    }

    object AppLogoKt {
        // Image slot that renders nothing.
        internal val lambda_1: @Composable M_2.(h_2) -> Unit = { }
    }

    object ExitConfirmationDialogKt {
        /**
         * Button label with no colour passed here, so its colour comes from the style or the
         * surrounding content colour.
         */
        internal val lambda_1: @Composable RowScope.() -> Unit = {
            Text(
                text = stringResource(R.string.exit_confirmation_exit),
                style = DiditTypography.button,
            )
        }
        /**
         * Title and description both fill the full width, so their centred alignment is measured
         * across the whole dialog. The title uses the primary colour and the description uses the
         * secondary colour.
         */
        internal val lambda_2: @Composable () -> Unit = {
            val text = stringResource(R.string.exit_confirmation_title)
            val modifier = Modifier.fillMaxWidth(1.0f)
            Text(
                text = text,
                modifier = modifier,
                color = ThemeManager.primary,
                textAlign = TextAlign.Center,
                style = DiditTypography.title,
            )
        }
        internal val lambda_3: @Composable () -> Unit = {
            val text = stringResource(R.string.exit_confirmation_description)
            val modifier = Modifier.fillMaxWidth(1.0f)
            Text(
                text = text,
                modifier = modifier,
                color = ThemeManager.secondary,
                textAlign = TextAlign.Center,
                style = DiditTypography.body,
            )
        }
    }
}
