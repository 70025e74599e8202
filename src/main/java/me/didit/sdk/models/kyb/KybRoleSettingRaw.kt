/*
 * Holds one role's KYB settings as decoded by Gson, with each snake_case JSON key mapped to a
 * Kotlin property.
 */
package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName

/**
 * Only allowSkip and verificationWorkflow have defaults.
 */
data class KybRoleSettingRaw(
    @SerializedName("role") val role: String,
    @SerializedName("enabled") val enabled: Boolean,
    @SerializedName("require_kyc") val requireKyc: Boolean,
    @SerializedName("allow_skip") val allowSkip: Boolean = false,
    @SerializedName("verification_workflow") val verificationWorkflow: String? = null
)
