/*
 * Gson model wrapping an optional must_match list of match fields.
 */
package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName

data class KybDocumentRequirements(
    @SerializedName("must_match") val mustMatch: List<KybDocumentMatchField>? = null,
)
