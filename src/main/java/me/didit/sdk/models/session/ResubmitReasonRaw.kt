/*
 * Gson target for a resubmit entry, reading JSON keys feature and reason.
 */
package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName

data class ResubmitReasonRaw(
    @SerializedName("feature") val feature: String,
    @SerializedName("reason") val reason: String
)
