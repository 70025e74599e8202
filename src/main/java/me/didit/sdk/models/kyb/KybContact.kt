/*
 * Holds one contact entry read through Gson; type and value are declared non-null, while both
 * flags default to null.
 */
package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName

data class KybContact(
    @SerializedName("type") val type: String,
    @SerializedName("value") val value: String,
    @SerializedName("enriched") val enriched: Boolean? = null,
    @SerializedName("is_primary_link") val isPrimaryLink: Boolean? = null,
)
