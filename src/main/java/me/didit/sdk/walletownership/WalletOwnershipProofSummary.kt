/*
 * Holds one proof's id, method and status, decoded by Gson from snake_case JSON keys.
 */
package me.didit.sdk.walletownership

import com.google.gson.annotations.SerializedName

internal data class WalletOwnershipProofSummary(
    @SerializedName("proof_id") val proofId: String,
    @SerializedName("method") val method: String,
    @SerializedName("status") val status: String
)
