package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName

/**
 * A beneficial owner returned in a KYB check. The effective ownership may come as a fraction
 * (0.25) or as a percentage (25).
 */
data class KybBeneficialOwner(
    @SerializedName("name") val name: String = "",
    @SerializedName("first_name") val firstName: String = "",
    @SerializedName("last_name") val lastName: String = "",
    @SerializedName("email") val email: String? = null,
    @SerializedName("effective_ownership_percent") val effectiveOwnershipPercent: Double? = null,
    @SerializedName("is_active") val isActive: Boolean,
    @SerializedName("entity_type") val entityType: String,
    @SerializedName("roles") val roles: List<String> = emptyList(),
)
