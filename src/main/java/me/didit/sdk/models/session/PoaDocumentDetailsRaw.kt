package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName

/**
 * Wire-mirror decodable di [PoaDocumentDetails]. Specchio 1:1 del JSON, con tipi
 * raw ([enabled] è un `Int` 0/1, [ageMonths] può essere `null`). Nessun campo
 * decorato né `get(…)` qui (i wrapper vivono in [PoaDocumentDetails]); decodificato
 * via Gson.
 */
data class PoaDocumentDetailsRaw(
    @SerializedName("enabled")
    val enabled: Int = 0,
    @SerializedName("age_months")
    val ageMonths: Int? = null
)
