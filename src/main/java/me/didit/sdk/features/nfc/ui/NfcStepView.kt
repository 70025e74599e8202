/*
 * Draws the NFC step from two pieces of coordinator state. The intro screen shows only while the
 * current screen is INTRO. The scanning sheet is added whenever showNfcSheet is true. Both sit in
 * one full-size Box, so they can appear together, with the sheet drawn above the intro.
 */
package me.didit.sdk.features.nfc.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.collectAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import me.didit.sdk.features.nfc.NfcCoordinator
import me.didit.sdk.features.nfc.NfcScreen

@Composable
fun NfcStepView(
    coordinator: NfcCoordinator,
    currentFeatureIndex: Int,
    totalFeatures: Int,
    onClose: (() -> Unit)? = null,
    onStartScanning: () -> Unit
) {
    // Each new value from these flows recomposes the view.
    val currentScreen by coordinator.currentScreen.collectAsState()
    val showNfcSheet by coordinator.showNfcSheet.collectAsState()

    Box(
        modifier = Modifier.fillMaxSize()
    ) {
        if (currentScreen == NfcScreen.INTRO) {
            NfcIntroScreen(
                coordinator = coordinator,
                currentFeatureIndex = currentFeatureIndex,
                totalFeatures = totalFeatures,
                onClose = onClose,
                onStartScanning = onStartScanning
            )
        }

        // This check does not depend on currentScreen.
        if (showNfcSheet) {
            NfcScanningSheet(
                coordinator = coordinator
            )
        }
    }
}
