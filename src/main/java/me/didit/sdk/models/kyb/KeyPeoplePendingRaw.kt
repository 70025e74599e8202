package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName

/**
 * Raw Gson model for a pending key person.
 */
data class KeyPeoplePendingRaw(
    @SerializedName("uuid")
    val uuid: String = "",
    @SerializedName("entity_type")
    val entityType: String,
    @SerializedName("name")
    val name: String = "",
    @SerializedName("full_name")
    val fullName: String = "",
    @SerializedName("role")
    val role: String? = null,
    @SerializedName("position")
    val position: String? = null,
    @SerializedName("nationality")
    val nationality: String? = null,
    @SerializedName("ownership_percent")
    val ownershipPercent: Double? = null,
    @SerializedName("status")
    val status: String,
    @SerializedName("sub_flow")
    val subFlow: String,
    @SerializedName("verification_link")
    val verificationLink: String? = null,
    @SerializedName("email_sent")
    val emailSent: Boolean = false
)
