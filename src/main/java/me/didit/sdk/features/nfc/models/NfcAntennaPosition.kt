/*
 * Enumerates three antenna positions, TOP, MIDDLE and BOTTOM, with no further data.
 */
package me.didit.sdk.features.nfc.models

internal enum class NfcAntennaPosition {
    TOP, MIDDLE, BOTTOM
}
