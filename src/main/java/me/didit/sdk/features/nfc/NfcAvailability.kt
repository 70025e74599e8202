package me.didit.sdk.features.nfc

import android.content.Context
import android.nfc.NfcAdapter
import android.nfc.NfcManager
import android.os.Build

import me.didit.sdk.features.nfc.models.NfcAntennaPosition

/**
 * Utility for checking NFC hardware availability and state.
 */
internal object NfcAvailability {

    /**
     * Checks if the device has NFC hardware.
     *
     * @param context Android context
     * @return true if NFC hardware exists
     */
    fun isAvailable(context: Context): Boolean {
        // The safe cast gives null instead of throwing when the system has no NFC service.
        val nfcManager = context.getSystemService(Context.NFC_SERVICE) as? NfcManager
        return nfcManager?.defaultAdapter != null
    }

    /**
     * Checks if NFC is enabled in device settings.
     *
     * @param context Android context
     * @return true if NFC is enabled
     */
    fun isEnabled(context: Context): Boolean {
        val nfcManager = context.getSystemService(Context.NFC_SERVICE) as? NfcManager
        // A missing adapter counts as disabled, not as an error.
        return nfcManager?.defaultAdapter?.isEnabled == true
    }

    /**
     * Checks both availability and enabled state.
     *
     * @param context Android context
     * @return true if NFC hardware exists and is enabled
     */
    fun isPassportReadingAvailable(context: Context): Boolean =
        isAvailable(context) && isEnabled(context)

    /**
     * Gets the default NFC adapter.
     *
     * @param context Android context
     * @return The NfcAdapter or null if not available
     */
    fun getAdapter(context: Context): NfcAdapter? {
        val nfcManager = context.getSystemService(Context.NFC_SERVICE) as? NfcManager
        return nfcManager?.defaultAdapter
    }

    /**
     * Detects the NFC antenna position on the device.
     * Uses Android 14+ API when available, falls back to MIDDLE for older devices.
     *
     * @param context Android context
     * @return Detected or estimated antenna position
     */
    fun getAntennaPosition(context: Context): NfcAntennaPosition {
        // nfcAntennaInfo exists only from API 34, so older devices always get MIDDLE.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return NfcAntennaPosition.MIDDLE
        }
        val adapter = getAdapter(context) ?: return NfcAntennaPosition.MIDDLE
        val info = adapter.nfcAntennaInfo ?: return NfcAntennaPosition.MIDDLE
        val deviceHeight = info.deviceHeight
        // A zero or negative height would make the ratio below meaningless, so it falls back to
        // MIDDLE.
        if (deviceHeight <= 0) return NfcAntennaPosition.MIDDLE
        // Only the first reported antenna is considered, even when the device lists several.
        val firstAntenna = info.availableNfcAntennas.firstOrNull()
            ?: return NfcAntennaPosition.MIDDLE
        // For example, locationY 500 on a height of 1600 gives 0.3125, which is TOP. A ratio of
        // exactly 0.33 falls into MIDDLE.
        val ratio = firstAntenna.locationY.toFloat() / deviceHeight.toFloat()
        return when {
            ratio < 0.33f -> NfcAntennaPosition.TOP
            ratio < 0.66f -> NfcAntennaPosition.MIDDLE
            else -> NfcAntennaPosition.BOTTOM
        }
    }
}
