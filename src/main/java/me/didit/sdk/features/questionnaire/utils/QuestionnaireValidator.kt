/*
 * Checks questionnaire answers against their questions and returns typed errors, reading localized
 * messages through the Android Context. validateQuestionnaire computes the visible node ids from
 * the graph once, then walks each section. validateSection delegates to validateSectionFields,
 * which skips display-only and hidden questions and calls validateQuestion for each remaining
 * item. validateQuestion applies the required rule through ConditionEvaluator, then a
 * type-specific check, then validateFormat for length, pattern and numeric bounds. The object
 * keeps no mutable state; the compiled email regex is the only value shared between calls.
 */
package me.didit.sdk.features.questionnaire.utils

import android.content.Context
import me.didit.sdk.R
import me.didit.sdk.core.utils.PhoneValidator
import me.didit.sdk.models.session.AddressData
import me.didit.sdk.models.session.PhoneNumberData
import me.didit.sdk.models.session.QuestionType
import me.didit.sdk.models.session.Questionnaire
import me.didit.sdk.models.session.QuestionnaireAnswerValue
import me.didit.sdk.models.session.QuestionnaireGraph
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.models.session.QuestionnaireSection

/**
 * Validation utilities for the questionnaire.
 */
internal object QuestionnaireValidator {
    private val EMAIL_PATTERN = Regex("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,64}")

    // ─── Email ───

    fun isValidEmail(email: String): Boolean {
        val trimmed = email.trim()
        if (trimmed.isEmpty()) return false
        return EMAIL_PATTERN.matches(trimmed)
    }

    // ─── Phone ───

    fun isValidPhone(phone: PhoneNumberData): Boolean {
        // Only digits are counted here, so "+1 (2)" becomes "12" and is rejected by the length
        // rule before PhoneValidator is called. PhoneValidator still receives the raw number
        // together with the calling code.
        val cleaned = phone.number.replace(Regex("[^0-9]"), "")
        if (cleaned.isEmpty()) return false
        if (cleaned.length < 4) return false
        return PhoneValidator.validate(phone.number, phone.callingCode)
    }

    // ─── Regex matching ───

    fun matchesFullPattern(pattern: String, value: String): Boolean {
        // Values longer than 4096 characters are rejected before any pattern is compiled, so no
        // pattern runs on longer input.
        if (value.length > 4096) return false
        return try {
            // matches requires the entire value to fit the pattern, not just a substring, and the
            // pattern is compiled again on every call.
            value.matches(Regex(pattern))
        } catch (e: Exception) {
            // A malformed pattern accepts the value.
            true
        }
    }

    // ─── Format validation ───

    fun validateFormat(
        question: QuestionnaireQuestion,
        answer: QuestionnaireAnswerValue,
        context: Context
    ): QuestionnaireValidationError? {
        val validation = question.validation ?: return null
        // A custom errorMessage takes precedence over the localized default, and the same message
        // is used for every format failure below.
        val message = validation.errorMessage
            ?: context.getString(R.string.questionnaire_validation_invalid_format)

        // Text length + regex
        if (answer is QuestionnaireAnswerValue.Text) {
            // Lengths are measured on the untrimmed value and the bounds are inclusive: with
            // minLength 3, "ab" fails and "abc" passes.
            val value = answer.value
            val minLength = validation.minLength
            if (minLength != null && value.length < minLength) {
                return QuestionnaireValidationError.InvalidFormat(question.title, message)
            }
            val maxLength = validation.maxLength
            if (maxLength != null && value.length > maxLength) {
                return QuestionnaireValidationError.InvalidFormat(question.title, message)
            }
            val pattern = validation.pattern
            // A null or empty pattern skips the regex check entirely.
            if (!pattern.isNullOrEmpty() && !matchesFullPattern(pattern, value)) {
                return QuestionnaireValidationError.InvalidFormat(question.title, message)
            }
        }

        // Numeric min/max
        if (validation.min != null || validation.max != null) {
            val numValue = numericValue(answer)
            // Answers that cannot be converted, such as the Text "abc", skip the numeric bounds
            // without producing an error.
            if (numValue != null) {
                val min = validation.min
                if (min != null && numValue < min) {
                    return QuestionnaireValidationError.InvalidFormat(question.title, message)
                }
                val max = validation.max
                if (max != null && numValue > max) {
                    return QuestionnaireValidationError.InvalidFormat(question.title, message)
                }
            }
        }

        return null
    }

    /**
     * Text is trimmed before parsing, so " 7.5 " yields 7.5. Every other answer type yields null.
     */
    fun numericValue(answer: QuestionnaireAnswerValue): Double? = when (answer) {
        is QuestionnaireAnswerValue.Number -> answer.value
        is QuestionnaireAnswerValue.Text -> answer.value.trim().toDoubleOrNull()
        else -> null
    }

    // ─── Address ───

    fun validateAddress(address: AddressData, context: Context): String? {
        // Returns the label of the first blank field, checked in the order street, city, state,
        // postal code, country, and returns null when all five contain non-whitespace text. The
        // caller wraps the label in InvalidAddress.
        if (address.street.trim().isEmpty()) {
            return context.getString(R.string.questionnaire_address_street)
        }
        if (address.city.trim().isEmpty()) {
            return context.getString(R.string.questionnaire_address_city)
        }
        if (address.state.trim().isEmpty()) {
            return context.getString(R.string.questionnaire_address_state)
        }
        if (address.postalCode.trim().isEmpty()) {
            return context.getString(R.string.questionnaire_address_postal_code)
        }
        if (address.country.trim().isEmpty()) {
            return context.getString(R.string.questionnaire_address_country)
        }
        return null
    }

    // ─── Single question ───

    fun validateQuestion(
        question: QuestionnaireQuestion,
        answer: QuestionnaireAnswerValue?,
        allAnswers: Map<String, QuestionnaireAnswerValue>,
        context: Context
    ): QuestionnaireValidationError? {
        // Display-only fields never block validation
        if (question.type.isDisplayOnly) return null

        // The required status combines the static flag with requiredIf evaluated against every
        // answer, so an answer to another question can make this one required.
        val isRequired = ConditionEvaluator.isFieldRequired(
            staticRequired = question.isRequired,
            requiredIf = question.requiredIf,
            answers = allAnswers
        )

        // Required check
        if (isRequired && (answer == null || answer.isEmpty())) {
            return QuestionnaireValidationError.Required(question.title)
        }

        // Skip further validation if answer is empty/null
        if (answer == null || answer.isEmpty()) return null

        // Type-specific validation
        when (question.type) {
            // Past the checks above, the answer is non-null and non-empty. An answer whose variant
            // does not match the question type skips the type check and goes straight on to
            // validateFormat.
            QuestionType.EMAIL -> {
                if (answer is QuestionnaireAnswerValue.Text) {
                    val trimmed = answer.value.trim()
                    if (trimmed.isNotEmpty() && !isValidEmail(trimmed)) {
                        return QuestionnaireValidationError.InvalidEmail
                    }
                }
            }
            QuestionType.PHONE -> {
                if (answer is QuestionnaireAnswerValue.Phone) {
                    if (!answer.value.isEmpty && !isValidPhone(answer.value)) {
                        return QuestionnaireValidationError.InvalidPhoneNumber
                    }
                }
            }
            QuestionType.ADDRESS -> {
                // Address fields are checked only when the question is required, so a partially
                // filled optional address passes.
                if (answer is QuestionnaireAnswerValue.Address && isRequired) {
                    validateAddress(answer.value, context)?.let {
                        return QuestionnaireValidationError.InvalidAddress(it)
                    }
                }
            }
            QuestionType.SINGLE_CHOICE, QuestionType.DROPDOWN -> {
                if (answer is QuestionnaireAnswerValue.SingleChoice) {
                    // A value that matches none of the choices, or a question with null choices,
                    // passes without an error.
                    val selectedChoice = question.choices?.firstOrNull { it.value == answer.value }
                    if (selectedChoice != null) {
                        if (selectedChoice.requiresTextInput && answer.additionalText.isNullOrBlank()) {
                            return QuestionnaireValidationError.MissingAdditionalText(question.title)
                        }
                    }
                }
            }
            QuestionType.MULTIPLE_CHOICE -> {
                if (answer is QuestionnaireAnswerValue.MultipleChoice) {
                    if (!question.choices.isNullOrEmpty()) {
                        // The loop stops at the first selected choice that requires text, so a
                        // single additionalText value covers every selected choice of that kind.
                        for (choice in question.choices) {
                            if (answer.values.contains(choice.value) && choice.requiresTextInput) {
                                if (answer.additionalText.isNullOrBlank()) {
                                    return QuestionnaireValidationError.MissingAdditionalText(question.title)
                                }
                                break
                            }
                        }
                    }
                }
            }
            QuestionType.CONSENT -> {
                if (isRequired) {
                    // For a required consent question, only a BooleanValue of true is accepted.
                    // False, or any other variant, returns Required even though the answer passed
                    // the earlier emptiness check.
                    if (answer !is QuestionnaireAnswerValue.BooleanValue || !answer.value) {
                        return QuestionnaireValidationError.Required(question.title)
                    }
                }
            }
            else -> {}
        }

        // Numeric / text format validation
        return validateFormat(question, answer, context)
    }

    // ─── Section ───

    fun validateSection(
        section: QuestionnaireSection,
        answers: Map<String, QuestionnaireAnswerValue>,
        graph: QuestionnaireGraph? = null,
        visibleNodeIds: Set<String>? = null,
        context: Context
    ): List<QuestionnaireValidationError> {
        // Drops the field uuids and keeps the errors in the same order.
        return validateSectionFields(section, answers, graph, visibleNodeIds, context)
            .map { it.second }
    }

    /**
     * Validate fields within a section, returning the UUID of the field
     * that produced each error.
     */
    fun validateSectionFields(
        section: QuestionnaireSection,
        answers: Map<String, QuestionnaireAnswerValue>,
        graph: QuestionnaireGraph? = null,
        visibleNodeIds: Set<String>? = null,
        context: Context
    ): List<Pair<String, QuestionnaireValidationError>> {
        val results = mutableListOf<Pair<String, QuestionnaireValidationError>>()
        for (question in section.items) {
            // Display-only items are skipped here as well, and hidden questions never produce
            // errors even when they are required.
            if (question.type.isDisplayOnly) continue

            if (!ConditionEvaluator.isQuestionVisible(question, graph, answers, visibleNodeIds)) continue

            // When the answers map has no entry for this uuid, the answer is null, which produces
            // Required only if the question is required.
            val error = validateQuestion(question, answers[question.uuid], answers, context)
            if (error != null) {
                results.add(question.uuid to error)
            }
        }
        return results
    }

    // ─── Full form ───

    fun validateQuestionnaire(
        questionnaire: Questionnaire,
        answers: Map<String, QuestionnaireAnswerValue>,
        context: Context
    ): List<QuestionnaireValidationError> {
        val errors = mutableListOf<QuestionnaireValidationError>()
        val graph = questionnaire.graph
        // The visible ids are computed once for the whole questionnaire. Without a graph, null is
        // passed and the visibility decision is left to ConditionEvaluator.
        val visibleIds = graph?.let { ConditionEvaluator.getVisibleNodeIds(it, answers) }

        for (section in questionnaire.sections) {
            errors.addAll(
                validateSection(
                    section = section,
                    answers = answers,
                    graph = questionnaire.graph,
                    visibleNodeIds = visibleIds,
                    context = context
                )
            )
        }
        // Errors appear in section order, then item order, and an empty list means every visible
        // question passed.
        return errors
    }
}
