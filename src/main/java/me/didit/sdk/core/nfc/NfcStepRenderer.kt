/*
 * Contract for a composable NFC step screen, implemented by CoreOnlyNfcRenderer and by the class
 * NfcStepRegistry loads.
 */
package me.didit.sdk.core.nfc

import androidx.compose.runtime.Composable

import me.didit.sdk.models.session.SessionCurrentStep

interface NfcStepRenderer {
    @Composable
    fun Render(
        currentFeatureIndex: Int,
        totalFeatures: Int,
        onClose: (() -> Unit)?,
        onComplete: (SessionCurrentStep) -> Unit
    )
}
