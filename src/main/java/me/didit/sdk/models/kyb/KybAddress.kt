package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName

/**
 * Typed KYB address with an optional description.
 */
data class KybAddress(
    @SerializedName("type")
    val type: String,
    @SerializedName("address")
    val address: String,
    @SerializedName("description")
    val description: String? = null
)
