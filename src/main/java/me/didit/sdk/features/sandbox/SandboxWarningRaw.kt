/*
 * Gson-mapped scenario warning whose only field, feature, is null when absent.
 */
package me.didit.sdk.features.sandbox

import com.google.gson.annotations.SerializedName

internal data class SandboxWarningRaw(
    @SerializedName("feature") val feature: String? = null,
)
