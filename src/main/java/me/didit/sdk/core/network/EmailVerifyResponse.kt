/*
 * Gson maps an email-verification response onto nullable fields, so any key missing from the JSON
 * stays null.
 */
package me.didit.sdk.core.network

import com.google.gson.annotations.SerializedName

data class EmailVerifyResponse(
    @SerializedName("code_size")
    val codeSize: Int? = null,
    @SerializedName("email")
    val email: String? = null,
    @SerializedName("next_step")
    val nextStep: String? = null,
    @SerializedName("valid")
    val valid: Boolean? = null,
    @SerializedName("status")
    val status: String? = null
) {
    /**
     * True whenever code_size is present, whatever valid or status hold.
     */
    val isCodeSent: Boolean get() = codeSize != null
}
