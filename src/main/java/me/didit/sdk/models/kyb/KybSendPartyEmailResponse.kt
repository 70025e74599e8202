package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName

/**
 * Response wrapper for send-email endpoints.
 */
data class KybSendPartyEmailResponse(
    @SerializedName("status") val status: String,
    @SerializedName("email") val email: String
)
