/*
 * Declares two screen values, INTRO and UNAVAILABLE, with no behaviour.
 */
package me.didit.sdk.features.nfc

internal enum class NfcScreen {
    INTRO,
    UNAVAILABLE,
}
