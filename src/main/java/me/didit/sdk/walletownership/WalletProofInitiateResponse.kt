/*
 * Carries the reply to starting a proof, decoded by Gson from snake_case keys. Only proofId is
 * declared non-null, and every other field may be absent.
 */
package me.didit.sdk.walletownership

import com.google.gson.annotations.SerializedName

internal data class WalletProofInitiateResponse(
    @SerializedName("proof_id") val proofId: String,
    @SerializedName("challenge") val challenge: String?,
    @SerializedName("deposit_address") val depositAddress: String?,
    @SerializedName("expected_amount") val expectedAmount: String?,
    @SerializedName("expires_at") val expiresAt: String?,
    @SerializedName("status") val status: String?
)
