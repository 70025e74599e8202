/*
 * Holds one key party of a business for KYB input, either a person or, through the company fields,
 * an entity. Gson maps each property to a snake_case JSON key, and every property except
 * entityType is optional with a null default.
 */
package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName
import java.util.UUID

/**
 * Each new instance draws a fresh random UUID for localId, while copy() keeps the current one.
 * Because data-class equality includes localId, two parties with the same data but different ids
 * are not equal.
 */
data class KybKeyPersonInput(
    /** App-facing id for the party. Never serialized. */
    @Transient val localId: String = UUID.randomUUID().toString(),
    @SerializedName("entity_type") val entityType: String,
    @SerializedName("full_name") val fullName: String? = null,
    @SerializedName("first_name") val firstName: String? = null,
    @SerializedName("last_name") val lastName: String? = null,
    @SerializedName("role") val role: String? = null,
    @SerializedName("position") val position: String? = null,
    @SerializedName("date_of_birth") val dateOfBirth: String? = null,
    @SerializedName("company_name") val companyName: String? = null,
    @SerializedName("registration_number") val registrationNumber: String? = null,
    @SerializedName("email") val email: String? = null,
    @SerializedName("ownership_percent") val ownershipPercent: Double? = null,
    @SerializedName("nationality") val nationality: String? = null,
    @SerializedName("phone_number") val phoneNumber: String? = null,
    /** Pass-through bag; serialized as `custom_fields`. */
    @SerializedName("custom_fields") val customFields: Map<String, Any>? = null,
    /** Per-party opt-out of verification. */
    @SerializedName("skip_verification") val skipVerification: Boolean? = null,
)
