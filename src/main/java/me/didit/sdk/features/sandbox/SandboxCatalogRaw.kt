/*
 * Gson-mapped catalogue reply; scenarios stays null when the JSON omits it.
 */
package me.didit.sdk.features.sandbox

import com.google.gson.annotations.SerializedName

internal data class SandboxCatalogRaw(
    @SerializedName("scenarios")
    val scenarios: List<SandboxScenarioRaw>? = null
)
