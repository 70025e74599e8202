/*
 * Holds field validation rules read from JSON by Gson, each rule optional and null when absent.
 */
package me.didit.sdk.models.session

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * error_message stays a raw JsonElement, so any JSON shape it arrives in is kept for later
 * reading.
 */
data class ValidationRaw(
    @SerializedName("pattern") val pattern: String? = null,
    @SerializedName("min_length") val minLength: Int? = null,
    @SerializedName("max_length") val maxLength: Int? = null,
    @SerializedName("min") val min: Double? = null,
    @SerializedName("max") val max: Double? = null,
    @SerializedName("error_message") val errorMessage: JsonElement? = null
)
