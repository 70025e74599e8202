/*
 * Holds one stored composable lambda that draws a filled Clear icon, padded 17 dp on every side
 * and tinted with ThemeManager's surface1 color.
 */
package me.didit.sdk.features.phone.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import me.didit.sdk.ui.theme.ThemeManager

internal object `ComposableSingletons$PhoneCountryPickerKt` {

    /**
     * The lambda is created once as a property value, so every caller reuses the same instance;
     * its content description is a fixed literal rather than a string resource.
     */
    internal val `lambda-1`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Clear,
            contentDescription = "Clear",
            modifier = Modifier.padding(17.dp),
            tint = ThemeManager.surface1,
        )
    }
}
