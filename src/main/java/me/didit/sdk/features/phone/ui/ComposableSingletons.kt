/*
 * Holds four stored composable lambdas for the phone verification view: two labels and a
 * placeholder taken from string resources, plus a padded Edit icon. Colors and strings are read
 * when each lambda is composed, not when the object is created.
 */
package me.didit.sdk.features.phone.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

internal object `ComposableSingletons$PhoneVerificationViewKt` {

    // Content of a TextButton
    internal val `lambda-1`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.verification_ok),
        )
    }

    /**
     * Takes no receiver, unlike the RowScope lambda above, so it can fill a plain composable slot.
     */
    internal val `lambda-2`: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.verification_error_title),
        )
    }

    /**
     * The placeholder uses the pillText color at alpha 0.5, half as opaque as the Edit icon's
     * tint, in the body typography.
     */
    internal val `lambda-3`: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.phone_placeholder),
            color = ThemeManager.pillText.copy(alpha = 0.5f),
            style = DiditTypography.body,
        )
    }

    /**
     * The Edit icon has 20 dp of padding on every side and a fixed literal content description,
     * not a string resource.
     */
    internal val `lambda-4`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Edit,
            contentDescription = "Edit phone",
            modifier = Modifier.padding(20.dp),
            tint = ThemeManager.pillText,
        )
    }
}
