/*
 * Answers NFC availability for core code through the NfcSupportProvider interface by delegating
 * directly to NfcAvailability.
 */
package me.didit.sdk.features.nfc

import android.content.Context

import me.didit.sdk.core.nfc.NfcSupportProvider

/**
 * [NfcSupportProvider] backed by [NfcAvailability].
 */
internal class DefaultNfcSupportProvider : NfcSupportProvider {
    override fun isAvailable(context: Context): Boolean =
        NfcAvailability.isAvailable(context)
}
