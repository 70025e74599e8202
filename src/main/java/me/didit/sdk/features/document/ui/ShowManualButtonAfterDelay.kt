package me.didit.sdk.features.document.ui

import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

import me.didit.sdk.core.ml.DocumentDetectionManager

/**
 * Shows the manual capture button after the configured delay if nothing was captured yet.
 */
internal suspend fun showManualButtonAfterDelay(
    detectionManager: DocumentDetectionManager,
    isCapturingState: MutableState<Boolean>,
    capturedImageState: MutableState<Bitmap?>,
    showManualButtonState: MutableState<Boolean>
) {
    // manualButtonDelay is in seconds and is converted to milliseconds: 2.5 gives 2500 ms, and
    // fractional milliseconds are truncated.
    kotlinx.coroutines.delay(timeMillis = (detectionManager.manualButtonDelay * 1000.0).toLong())
    // Re-checked after the wait because a capture may have started or finished meanwhile.
    if (!isCapturingState.value && capturedImageState.value == null) {
        showManualButtonState.value = true
    }
}
