/*
 * Holds a company search reply: the matched companies, their paging data and status fields.
 */
package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName

/**
 * searchStatus and searchedBy are the only nullable properties, and both default to null.
 */
data class KybSearchResponse(
    @SerializedName("companies") val companies: List<KybCompanySearchResult>,
    @SerializedName("pagination") val pagination: KybSearchPagination,
    @SerializedName("search_status") val searchStatus: String? = null,
    @SerializedName("search_resolved") val searchResolved: Boolean,
    @SerializedName("searched_by") val searchedBy: String? = null
)
