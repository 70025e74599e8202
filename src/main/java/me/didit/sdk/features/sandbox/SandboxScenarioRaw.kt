/*
 * Gson-mapped sandbox scenario: slug and title are required, while description, default status and
 * warnings stay null when absent from the JSON.
 */
package me.didit.sdk.features.sandbox

import com.google.gson.annotations.SerializedName

internal data class SandboxScenarioRaw(
    @SerializedName("slug") val slug: String,
    @SerializedName("title") val title: String,
    @SerializedName("description") val description: String? = null,
    @SerializedName("default_status") val defaultStatus: String? = null,
    @SerializedName("warnings") val warnings: List<SandboxWarningRaw>? = null,
)
