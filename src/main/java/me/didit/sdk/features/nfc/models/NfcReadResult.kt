/*
 * Pairs a string-to-string map of data groups with an optional sod string.
 */
package me.didit.sdk.features.nfc.models

internal data class NfcReadResult(val dgs: Map<String, String>, val sod: String?)
