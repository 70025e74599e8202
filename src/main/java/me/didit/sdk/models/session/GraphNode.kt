/*
 * Builds language-resolved questionnaire nodes from raw ones. The companion factory resolves each
 * localized text and choice label for one language and fills defaults for missing fields. Nested
 * rules, conditions, branches and validation are handed to their own from factories; hasBranches
 * is false for both a null and an empty branch list.
 */
package me.didit.sdk.models.session

/**
 * A resolved questionnaire node, built from a [GraphNodeRaw] with its localized
 * fields already resolved for the target language.
 */
data class GraphNode(
    val elementType: QuestionType,
    val isRequired: Boolean,
    val title: String?,
    val description: String?,
    val placeholder: String?,
    val choices: List<QuestionnaireChoice>?,
    val maxFiles: Int,
    val requiredIf: RequiredIf?,
    val condition: Condition?,
    val next: String?,
    val branches: List<Branch>?,
    val validation: QuestionnaireValidation? = null,
) {
    /** True when the node has at least one branch. */
    val hasBranches: Boolean get() = !branches.isNullOrEmpty()

    companion object {
        // An unrecognized element type falls back to SHORT_TEXT, and a missing maxFiles becomes 1.
        fun from(raw: GraphNodeRaw, language: String = "en"): GraphNode {
            // A label that resolves to null becomes an empty string, and a null requiresTextInput
            // becomes false. A raw choices list of null stays null rather than empty.
            val resolvedChoices = raw.choices?.map { choiceRaw ->
                QuestionnaireChoice(
                    // The choice's `value` doubles as its id.
                    id = choiceRaw.value,
                    label = LocalizedStringResolver.resolve(choiceRaw.label, language) ?: "",
                    value = choiceRaw.value,
                    requiresTextInput = choiceRaw.requiresTextInput ?: false,
                )
            }

            // Title, description and placeholder are kept nullable, unlike choice labels, so
            // absent text stays absent.
            return GraphNode(
                elementType = QuestionType.from(raw.elementType) ?: QuestionType.SHORT_TEXT,
                isRequired = raw.isRequired,
                title = LocalizedStringResolver.resolve(raw.title, language),
                description = LocalizedStringResolver.resolve(raw.description, language),
                placeholder = LocalizedStringResolver.resolve(raw.placeholder, language),
                choices = resolvedChoices,
                maxFiles = raw.maxFiles ?: 1,
                requiredIf = raw.requiredIf?.let { RequiredIf.from(it) },
                condition = raw.condition?.let { Condition.from(it) },
                next = raw.next,
                branches = raw.branches?.map { Branch.from(it) },
                validation = raw.validation?.let { QuestionnaireValidation.from(it, language) },
            )
        }
    }
}
