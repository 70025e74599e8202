/*
 * Holds one selectable questionnaire option built from its raw form.
 */
package me.didit.sdk.models.session

data class QuestionnaireChoice(
    val id: String,
    val label: String,
    val value: String,
    val requiresTextInput: Boolean
) {
    companion object {
        /**
         * The id is copied from the raw value, so id and value are always equal, and a missing
         * requiresTextInput becomes false.
         */
        fun from(raw: QuestionnaireChoiceRaw): QuestionnaireChoice {
            return QuestionnaireChoice(
                id = raw.value,
                label = raw.label,
                value = raw.value,
                requiresTextInput = raw.requiresTextInput ?: false
            )
        }
    }
}
