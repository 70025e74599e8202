package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName

/**
 * A beneficiary sent with the company data.
 */
data class KybBeneficiaryInput(
    @SerializedName("entity_type") val entityType: String,
    @SerializedName("full_name") val fullName: String? = null,
    @SerializedName("email") val email: String? = null,
    @SerializedName("ownership_percent") val ownershipPercent: Double? = null,
)
