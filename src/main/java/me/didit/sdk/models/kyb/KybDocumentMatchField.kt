/*
 * Gson model of one field to match; its value, severity and list of exempt subtypes may be null.
 */
package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName

data class KybDocumentMatchField(
    @SerializedName("field") val field: String,
    @SerializedName("value") val value: String? = null,
    @SerializedName("severity") val severity: String? = null,
    @SerializedName("not_required_for_subtypes") val notRequiredForSubtypes: List<String>? = null,
)
