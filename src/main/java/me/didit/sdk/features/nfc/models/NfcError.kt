/*
 * Models NFC read failures as a sealed class with seven payload-free objects and three
 * message-carrying classes. Each case is turned into user-facing text through Android string
 * resources.
 */
package me.didit.sdk.features.nfc.models

import android.content.Context
import me.didit.sdk.R

/**
 * NFC error types.
 */
sealed class NfcError {

    data object NfcNotAvailable : NfcError()
    data object NfcDisabled : NfcError()
    data object SessionCancelled : NfcError()
    data object TagLost : NfcError()
    data object AuthenticationFailed : NfcError()
    data object DataReadFailed : NfcError()
    data object NoMrzKey : NfcError()
    data class ReaderError(val message: String) : NfcError()
    data class Unknown(val message: String) : NfcError()
    data class UploadFailed(val message: String) : NfcError()

    /**
     * Because the when covers the sealed class exhaustively, adding a subtype forces a new branch
     * here. ReaderError and Unknown drop their message and show the generic string, while
     * UploadFailed shows its own message unchanged.
     */
    fun getDisplayMessage(context: Context): String = when (this) {
        is NfcNotAvailable -> context.getString(R.string.nfc_error_not_supported)
        is NfcDisabled -> context.getString(R.string.nfc_error_disabled)
        is SessionCancelled -> context.getString(R.string.nfc_error_cancelled)
        is TagLost -> context.getString(R.string.nfc_error_tag_lost)
        is AuthenticationFailed -> context.getString(R.string.nfc_error_auth_failed)
        is DataReadFailed -> context.getString(R.string.nfc_error_read_failed)
        is NoMrzKey -> context.getString(R.string.nfc_error_no_mrz_key)
        is ReaderError -> context.getString(R.string.nfc_error_generic)
        is Unknown -> context.getString(R.string.nfc_error_generic)
        is UploadFailed -> message
    }

    /**
     * Returns true for every subtype, whatever the error.
     */
    fun getCanRetry(): Boolean = true
}
