/*
 * Builds the fallback NFC step screen used when the optional NFC reading module cannot be loaded.
 * It shows a centered column on the theme background with a localized title, a fixed explanatory
 * message and a close button. The button appears only when a close callback is supplied.
 */
package me.didit.sdk.core.nfc

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import me.didit.sdk.R
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Stateless singleton; NfcStepRegistry composes it whenever reflective loading returns no
 * renderer.
 */
internal object CoreOnlyNfcRenderer : NfcStepRenderer {
    @Composable
    override fun Render(
        currentFeatureIndex: Int,
        totalFeatures: Int,
        onClose: (() -> Unit)?,
        onComplete: (SessionCurrentStep) -> Unit
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(ThemeManager.background)
                .padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Text(
                text = stringResource(R.string.nfc_not_supported_title),
                style = MaterialTheme.typography.headlineSmall,
                color = ThemeManager.onBackground,
                textAlign = TextAlign.Center
            )
            Text(
                text = "This SDK build does not include NFC passport reading. Use the full Acme SDK artifact for workflows that require NFC.",
                modifier = Modifier.padding(top = 16.dp),
                color = ThemeManager.onBackground.copy(alpha = 0.7f),
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center
            )
            // With a null onClose the screen has no button at all, so the caller decides whether
            // the user can leave from here.
            if (onClose != null) {
                // Colors come from the ThemeManager button1 and buttonText1 pair, so this screen
                // follows the SDK's theme rather than Material defaults.
                Button(
                    onClick = onClose,
                    modifier = Modifier.padding(top = 24.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = ThemeManager.button1,
                        contentColor = ThemeManager.buttonText1
                    )
                ) {
                    Text(stringResource(R.string.common_close))
                }
            }
        }
    }
}
