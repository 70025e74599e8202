package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName

/**
 * A section is a titled container of questions.
 */
data class QuestionnaireSectionRaw(
    @SerializedName("title") val title: String? = null,
    @SerializedName("description") val description: String? = null,
    @SerializedName("items") val items: List<QuestionnaireQuestionRaw> = emptyList(),
)
