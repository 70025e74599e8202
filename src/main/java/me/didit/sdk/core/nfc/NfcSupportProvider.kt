/*
 * Contract for the device NFC check that NfcStepRegistry loads by name.
 */
package me.didit.sdk.core.nfc

import android.content.Context

interface NfcSupportProvider {
    fun isAvailable(context: Context): Boolean
}
