package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName

/**
 * Raw Gson model for a party the session prefills (the entity itself or one of its officers).
 * Gson leaves absent keys null; [KybPrefilledParty.from] normalises the roles list.
 */
data class KybPrefilledPartyRaw(
    @SerializedName("source") val source: String,
    @SerializedName("entity_type") val entityType: String,
    @SerializedName("full_name") val fullName: String,
    @SerializedName("first_name") val firstName: String? = null,
    @SerializedName("last_name") val lastName: String? = null,
    @SerializedName("email") val email: String? = null,
    @SerializedName("company_name") val companyName: String? = null,
    @SerializedName("registration_number") val registrationNumber: String? = null,
    @SerializedName("roles") val roles: List<String>? = null,
    @SerializedName("role") val role: String? = null,
    @SerializedName("position") val position: String? = null,
    @SerializedName("ownership_min_shares") val ownershipMinShares: String? = null,
    @SerializedName("ownership_max_shares") val ownershipMaxShares: String? = null,
    @SerializedName("nationality") val nationality: String? = null,
)
