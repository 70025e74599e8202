/*
 * Holds the JSON body for emailing a party identified by its type and UUID, with an optional
 * locale that defaults to null.
 */
package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName

data class KybSendPartyEmailPayload(
    @SerializedName("party_type") val partyType: String,
    @SerializedName("party_uuid") val partyUuid: String,
    @SerializedName("email") val email: String,
    @SerializedName("locale") val locale: String? = null
)
