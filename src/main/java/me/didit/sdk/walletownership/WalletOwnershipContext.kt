package me.didit.sdk.walletownership

import com.google.gson.annotations.SerializedName
import me.didit.sdk.models.session.WhiteLabelCustomizationRaw

/**
 * Context payload for a Wallet Ownership Verification session.
 */
internal data class WalletOwnershipContext(
    @SerializedName("vasp_name") val vaspName: String?,
    @SerializedName("chain") val chain: String,
    @SerializedName("wallet_address") val walletAddress: String,
    @SerializedName("allowed_methods") val allowedMethodsRaw: List<String> = emptyList(),
    @SerializedName("customization") val customization: WhiteLabelCustomizationRaw?,
    @SerializedName("proofs") val proofs: List<WalletOwnershipProofSummary> = emptyList(),
    @SerializedName("expires_at") val expiresAt: String?,
    @SerializedName("callback_url") val callbackUrl: String?,
    @SerializedName("completed_at") val completedAt: String?,
) {
    /** Proof methods resolved to the typed enum; unknown raw values are skipped. */
    val allowedMethods: List<WalletProofMethod>
        get() {
            // Gson may leave this null when the field is absent from the payload.
            val raw: List<String>? = allowedMethodsRaw
            return raw.orEmpty().mapNotNull { WalletProofMethod.fromRaw(it) }
        }

    /** True when the session has already been completed. */
    val isCompleted: Boolean
        get() = !completedAt.isNullOrEmpty()
}
