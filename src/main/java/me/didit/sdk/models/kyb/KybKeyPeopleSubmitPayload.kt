/*
 * Gson shape carrying a non-null parties list and an optional locale string.
 */
package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName

data class KybKeyPeopleSubmitPayload(
    @SerializedName("parties") val parties: List<KybKeyPersonInput>,
    @SerializedName("locale") val locale: String? = null,
)
