/*
 * Holds the fixed pieces of content for the email screen: two labels from string resources, a
 * styled placeholder, a clear icon and an edit icon. Each piece is built once and kept, so the
 * same lambda can be passed on every recomposition. Colours come from ThemeManager when the lambda
 * runs, not when it is created.
 */
package me.didit.sdk.features.email.ui

import W.j_2

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import me.didit.sdk.R
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

// Shared composable content blocks used by the email verification screen.
internal object `ComposableSingletons$EmailVerificationViewKt` {
    /**
     * Has a RowScope receiver, so it can only be called where a row scope is in effect.
     */
    internal lateinit var `lambda-1`: @Composable RowScope.() -> Unit
    internal lateinit var `lambda-2`: @Composable () -> Unit
    internal lateinit var `lambda-3`: @Composable () -> Unit
    internal lateinit var `lambda-4`: @Composable () -> Unit
    internal lateinit var `lambda-5`: @Composable () -> Unit

    /**
     * Object init runs on first access to the object, so these lateinit fields are assigned before
     * any caller can read them.
     */
    init {
        `lambda-1` = {
            Text(
                text = stringResource(R.string.verification_ok),
            )
        }
        `lambda-2` = {
            Text(
                text = stringResource(R.string.verification_error_title),
            )
        }
        `lambda-3` = {
            Text(
                text = stringResource(R.string.email_placeholder),
                color = ThemeManager.placeholder,
                style = DiditTypography.body,
            )
        }
        // The content description is a fixed English literal, unlike the text labels, which come
        // from resources.
        `lambda-4` = {
            Icon(
                imageVector = Icons.Filled.Clear,
                contentDescription = "Clear",
                tint = ThemeManager.secondary,
            )
        }
        // Fixed at 20 dp and tinted with the pill text colour.
        `lambda-5` = {
            Icon(
                imageVector = j_2.Y(),
                contentDescription = "Edit email",
                modifier = Modifier.size(20.dp),
                tint = ThemeManager.pillText,
            )
        }
    }
}
