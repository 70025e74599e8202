/*
 * Builds the JSON body for a company search, in which only the country code is required and every
 * other criterion is optional.
 */
package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName

/**
 * Optional criteria default to null.
 */
data class KybSearchPayload(
    @SerializedName("country_code") val countryCode: String,
    @SerializedName("query") val query: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("registration_number") val registrationNumber: String? = null,
    @SerializedName("search_type") val searchType: String? = null
)
