/*
 * Bundles the four typed data groups with an optional sod string.
 */
package me.didit.sdk.features.nfc.models

internal data class NfcUploadRequest(val dgs: NfcDataGroups, val sod: String?)
