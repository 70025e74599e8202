package me.didit.sdk.features.nfc.models

/**
 * Lower-case hex of the bytes, two digits each.
 */
internal fun ByteArray.toHexString(): String = joinToString("") { "%02x".format(it) }
