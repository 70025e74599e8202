/*
 * Gson-mapped sandbox arm reply; every field is nullable and stays null when the JSON omits it.
 */
package me.didit.sdk.features.sandbox

import com.google.gson.annotations.SerializedName

internal data class SandboxArmResponseRaw(
    @SerializedName("session_id")
    val sessionId: String? = null,
    @SerializedName("scenario")
    val scenario: String? = null,
    @SerializedName("status")
    val status: String? = null
)
