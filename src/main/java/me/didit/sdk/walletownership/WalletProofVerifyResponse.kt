/*
 * Holds the outcome of checking a proof, read from snake_case JSON. Every field is nullable when
 * its key is missing.
 */
package me.didit.sdk.walletownership

import com.google.gson.annotations.SerializedName

internal data class WalletProofVerifyResponse(
    @SerializedName("status") val status: String?,
    @SerializedName("is_ownership_verified") val isOwnershipVerified: Boolean?,
    @SerializedName("detail") val detail: String?
)
