/*
 * Wraps a single kyb_response_id as a JSON request body.
 */
package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName

data class KybSelectPayload(
    @SerializedName("kyb_response_id") val kybResponseId: String
)
