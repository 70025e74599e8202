/*
 * Holds the Gson-mapped reply of a phone verification call; every field is optional, so absent
 * JSON keys stay null.
 */
package me.didit.sdk.core.network

import com.google.gson.annotations.SerializedName

data class PhoneVerifyResponse(
    @SerializedName("code_size") val codeSize: Int? = null,
    @SerializedName("phone_number") val phoneNumber: String? = null,
    @SerializedName("preferred_channel") val preferredChannel: String? = null,
    @SerializedName("next_step") val nextStep: String? = null,
    @SerializedName("valid") val valid: Boolean? = null,
    @SerializedName("status") val status: String? = null
) {
    /**
     * A code counts as sent whenever code_size is present, even if its value is zero.
     */
    fun isCodeSent(): Boolean = codeSize != null
}
