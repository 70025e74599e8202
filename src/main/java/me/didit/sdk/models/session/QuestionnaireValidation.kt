/*
 * Turns raw validation limits into the model form, copying every bound unchanged and resolving
 * only the error message for one language.
 */
package me.didit.sdk.models.session

data class QuestionnaireValidation(
    val pattern: String?,
    val minLength: Int?,
    val maxLength: Int?,
    val min: Double?,
    val max: Double?,
    val errorMessage: String?,
) {
    companion object {
        fun from(
            raw: ValidationRaw,
            language: String = "en",
        ): QuestionnaireValidation =
            QuestionnaireValidation(
                pattern = raw.pattern,
                minLength = raw.minLength,
                maxLength = raw.maxLength,
                min = raw.min,
                max = raw.max,
                errorMessage = LocalizedStringResolver.resolve(raw.errorMessage, language),
            )
    }
}
