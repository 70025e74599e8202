/*
 * Holds a questionnaire as Gson reads it from snake_case JSON keys, keeping sections as untyped
 * JSON elements.
 */
package me.didit.sdk.models.session

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * Defaults apply when built from Kotlin code; questionnaireId and title have none and must always
 * be given.
 */
data class QuestionnaireRaw(
    @SerializedName("questionnaire_id") val questionnaireId: String,
    @SerializedName("title") val title: String,
    @SerializedName("description") val description: String? = null,
    @SerializedName("languages") val languages: List<String> = emptyList(),
    @SerializedName("default_language") val defaultLanguage: String = "en",
    @SerializedName("is_active") val isActive: Boolean = true,
    @SerializedName("sections") val sections: List<JsonElement>? = null,
    @SerializedName("graph") val graph: QuestionnaireGraphRaw? = null,
)
