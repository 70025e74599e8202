/*
 * Gson request body carrying the chosen sandbox scenario name.
 */
package me.didit.sdk.features.sandbox

import com.google.gson.annotations.SerializedName

internal data class SandboxArmPayload(
    @SerializedName("scenario")
    val scenario: String
)
