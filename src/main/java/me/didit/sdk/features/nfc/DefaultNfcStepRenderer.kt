/*
 * Runs the NFC step as a composable that keeps one coordinator per composition, starts it once
 * with the SDK's session step data, and then redraws from the screen state the coordinator
 * publishes. Scanning can only begin from an Activity context, and the step's completion is
 * reported through the onComplete passed in here.
 */
package me.didit.sdk.features.nfc

import android.app.Activity

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

import me.didit.sdk.DiditSdk
import me.didit.sdk.core.nfc.NfcStepRenderer
import me.didit.sdk.features.nfc.ui.NfcStepView
import me.didit.sdk.features.nfc.ui.NfcUnavailableScreen
import me.didit.sdk.models.session.SessionCurrentStep

/**
 * Renders the NFC step: the unavailable screen when the coordinator
 * reports NFC can't be used, otherwise the scanning view.
 */
internal class DefaultNfcStepRenderer : NfcStepRenderer {

    @Composable
    override fun Render(
        currentFeatureIndex: Int,
        totalFeatures: Int,
        onClose: (() -> Unit)?,
        onComplete: (SessionCurrentStep) -> Unit,
    ) {
        // remember keeps one coordinator across recompositions, so its screen state and callback
        // survive redraws instead of being rebuilt each frame.
        val coordinator = remember { NfcCoordinator() }
        val context = LocalContext.current

        // Start the coordinator with the current session data, hook up
        // completion and check whether NFC can be used on this device.
        LaunchedEffect(Unit) {
            coordinator.start(DiditSdk.sessionStepData)
            coordinator.onComplete = onComplete
            coordinator.checkNfcAvailability(context)
        }

        val screen by coordinator.currentScreen.collectAsState()

        // Every screen value other than UNAVAILABLE, including whatever the coordinator holds
        // before the availability check finishes, shows the scanning view.
        when (screen) {
            NfcScreen.UNAVAILABLE -> {
                NfcUnavailableScreen(
                    currentFeatureIndex = currentFeatureIndex,
                    totalFeatures = totalFeatures,
                    allowSkip = coordinator.allowSkip,
                    onClose = onClose,
                    onComplete = onComplete,
                )
            }
            else -> {
                NfcStepView(
                    coordinator = coordinator,
                    currentFeatureIndex = currentFeatureIndex,
                    totalFeatures = totalFeatures,
                    onClose = onClose,
                    onStartScanning = {
                        (context as? Activity)?.let {
                            coordinator.startScanning(it)
                        }
                    },
                )
            }
        }
    }

}
