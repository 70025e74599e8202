package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName

/**
 * Data the registry itself reports for a company in a KYB check.
 */
data class KybRegistryData(
    @SerializedName("incorporation_date") val incorporationDate: String? = null,
)
