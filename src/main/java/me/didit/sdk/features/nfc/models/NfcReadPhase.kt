/*
 * Lists five read phases: WAITING, AUTHENTICATING, READING, SUCCESS and ERROR.
 */
package me.didit.sdk.features.nfc.models

internal enum class NfcReadPhase {
    WAITING, AUTHENTICATING, READING, SUCCESS, ERROR
}
