package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName

/**
 * Wire-mirror decodable del valore per un singolo POA subtype (`enabled`,
 * `max_age_months`). Nessun campo decorato né `get(…)` qui; decodificato via Gson.
 */
data class PoaSubtypeConfigRaw(
    @SerializedName("enabled")
    val enabled: Boolean = false,
    @SerializedName("max_age_months")
    val maxAgeMonths: Int? = null
)
