/*
 * Progress snapshot that defaults to zero progress, no message and the WAITING phase.
 */
package me.didit.sdk.features.nfc.models

internal data class NfcReadProgress(
    val progress: Float = 0f,
    val message: String? = null,
    val phase: NfcReadPhase = NfcReadPhase.WAITING
)
