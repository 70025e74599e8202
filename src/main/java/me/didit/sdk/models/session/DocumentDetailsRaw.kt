package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName

/**
 * Raw per-doc-type details from the backend.
 */
data class DocumentDetailsRaw(
    @SerializedName("enabled") val enabled: Int = 0,
    @SerializedName("expiration_check_mode") val expirationCheckMode: String? = null,
    @SerializedName("preferred_characters") val preferredCharacters: String? = null,
    @SerializedName("subtypes") val subtypes: List<String>? = null
)
