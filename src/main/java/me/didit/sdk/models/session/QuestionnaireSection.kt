/*
 * Builds the section model from its raw Gson form, converting each question.
 */
package me.didit.sdk.models.session

import java.util.UUID

data class QuestionnaireSection(
    val id: String,
    val title: String?,
    val description: String?,
    val items: List<QuestionnaireQuestion>,
) {
    companion object {
        fun from(raw: QuestionnaireSectionRaw): QuestionnaireSection =
            QuestionnaireSection(
                id = UUID.randomUUID().toString(),
                title = raw.title,
                description = raw.description,
                items = raw.items.map(QuestionnaireQuestion::from),
            )
    }
}
