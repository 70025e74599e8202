package me.didit.sdk.models.session

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject

data class Questionnaire(
    val questionnaireId: String,
    val title: String,
    val description: String?,
    val languages: List<String>,
    val defaultLanguage: String,
    val isActive: Boolean,
    val sections: List<QuestionnaireSection>,
    val graph: QuestionnaireGraph?,
) {
    companion object {

        private val gson = Gson()

        private fun parseSections(rawSections: List<JsonElement>?): List<QuestionnaireSection> {
            // Absent sections give an empty list rather than null.
            if (rawSections == null) return emptyList()
            return rawSections
                // Skip non-object entries and entries flagged as delimiters
                .filter { el ->
                    if (!el.isJsonObject) return@filter false
                    val obj: JsonObject = el.asJsonObject
                    val delimVal = if (obj.has("delimiter")) obj.get("delimiter") else null
                    // Only a primitive delimiter that reads as true drops the entry. A missing,
                    // JSON null, object or array delimiter keeps it.
                    !(delimVal?.isJsonPrimitive == true && delimVal.asBoolean)
                }
                .mapNotNull { el ->
                    try {
                        val raw = gson.fromJson(el, QuestionnaireSectionRaw::class.java)
                        QuestionnaireSection.from(raw)
                    } catch (e: Exception) {
                        // A section that fails to convert is logged and dropped, so one bad entry
                        // never fails the whole questionnaire. The remaining sections keep their
                        // order.
                        Log.e("Questionnaire", "Failed to parse section: ${e.message}, json: $el", e)
                        null
                    }
                }
        }

        fun from(raw: QuestionnaireRaw): Questionnaire {
            val defaultLang = raw.defaultLanguage
            return Questionnaire(
                questionnaireId = raw.questionnaireId,
                title = raw.title,
                description = raw.description,
                languages = raw.languages,
                defaultLanguage = raw.defaultLanguage,
                isActive = raw.isActive,
                sections = parseSections(raw.sections),
                graph = raw.graph?.let { g ->
                    QuestionnaireGraph.from(g, defaultLang)
                },
            )
        }
    }
}
