package me.didit.sdk.features.kyb.ui

/** Phone number split into calling code, country alpha-2 code and national number. */
internal data class PhonePrefill(
    val callingCode: String,
    val alpha2Code: String,
    val nationalNumber: String,
)
