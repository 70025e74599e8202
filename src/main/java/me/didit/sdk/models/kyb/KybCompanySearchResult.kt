package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName

/**
 * A single company search result.
 */
data class KybCompanySearchResult(
    @SerializedName("kyb_response_id")
    val kybResponseId: String,
    @SerializedName("name")
    val name: String = "",
    @SerializedName("registration_number")
    val registrationNumber: String? = null,
    @SerializedName("status")
    val status: String? = null,
    @SerializedName("type")
    val type: String? = null,
    @SerializedName("risk_level")
    val riskLevel: String? = null,
    @SerializedName("fetch_status")
    val fetchStatus: String? = null,
)
