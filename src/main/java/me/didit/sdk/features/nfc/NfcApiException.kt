package me.didit.sdk.features.nfc

/**
 * Custom exception for NFC API errors.
 */
class NfcApiException(
    override val message: String,
    val statusCode: Int
) : Exception(message)
