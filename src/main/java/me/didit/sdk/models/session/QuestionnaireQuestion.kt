package me.didit.sdk.models.session

/**
 * Question element of a questionnaire, as exposed by the SDK.
 *
 * Built from the deserialized [QuestionnaireQuestionRaw] via [from], which fills in
 * defaults for the optional raw fields.
 */
data class QuestionnaireQuestion(
    val id: String,
    val uuid: String,
    val nodeId: String?,
    val order: Int,
    val type: QuestionType,
    val isRequired: Boolean,
    val title: String,
    val description: String?,
    val placeholder: String?,
    val choices: List<QuestionnaireChoice>?,
    val maxFiles: Int,
    val requiredIf: RequiredIf?,
    val condition: Condition?,
    val validation: QuestionnaireValidation? = null,
) {
    companion object {
        /**
         * Converts a [QuestionnaireQuestionRaw] into a [QuestionnaireQuestion].
         * The raw uuid serves as both id and uuid; unknown element types fall back to
         * [QuestionType.SHORT_TEXT].
         */
        fun from(raw: QuestionnaireQuestionRaw): QuestionnaireQuestion {
            val id = raw.uuid
            val uuid = raw.uuid
            // The node id is read from the raw "value" field.
            val nodeId = raw.value
            // A missing order becomes 0 and ties with questions explicitly ordered 0.
            val order: Int = raw.order ?: 0
            val type: QuestionType = QuestionType.from(raw.elementType) ?: QuestionType.SHORT_TEXT
            // Without is_required, the question is optional.
            val isRequired: Boolean = raw.isRequired ?: false
            val title: String = raw.title ?: ""
            val description = raw.description
            val placeholder = raw.placeholder
            // Absent choices stay null instead of becoming an empty list, so callers can tell a
            // missing list from an empty one.
            val choices: List<QuestionnaireChoice>? = raw.choices?.map { QuestionnaireChoice.from(it) }
            // A missing max_files allows one file, while an explicit zero is kept.
            val maxFiles: Int = raw.maxFiles ?: 1
            val requiredIf: RequiredIf? = raw.requiredIf?.let { RequiredIf.from(it) }
            val condition: Condition? = raw.condition?.let { Condition.from(it) }
            val validation: QuestionnaireValidation? = raw.validation?.let { QuestionnaireValidation.from(it) }
            return QuestionnaireQuestion(id, uuid, nodeId, order, type, isRequired, title, description, placeholder, choices, maxFiles, requiredIf, condition, validation)
        }
    }
}
