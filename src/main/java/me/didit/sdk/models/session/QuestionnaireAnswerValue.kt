/*
 * Models one questionnaire answer as a closed set of variants, each wrapping the typed value for
 * one kind of question, with Empty meaning no answer. isEmpty decides whether an answer counts as
 * given, and the string, array and additional-text views flatten text and choice answers into
 * plain strings. toSubmissionValue turns each variant into a map keyed by "value", adding "text"
 * for choices that carry extra text, while Files and Empty produce null instead of a map.
 */
package me.didit.sdk.models.session

import me.didit.sdk.core.utils.CountryUtils

sealed class QuestionnaireAnswerValue {
    data class Text(val value: String) : QuestionnaireAnswerValue()
    data class Number(val value: Double) : QuestionnaireAnswerValue()
    data class BooleanValue(val value: Boolean) : QuestionnaireAnswerValue()
    data class Phone(val value: PhoneNumberData) : QuestionnaireAnswerValue()
    data class Address(val value: AddressData) : QuestionnaireAnswerValue()
    data class SingleChoice(val value: String, val extraText: String? = null) : QuestionnaireAnswerValue()
    data class MultipleChoice(val values: List<String>, val extraText: String? = null) : QuestionnaireAnswerValue()
    data class Files(val value: List<QuestionnaireFileInfo>) : QuestionnaireAnswerValue()
    data object Empty : QuestionnaireAnswerValue()

    /**
     * Text counts as empty when it holds only whitespace, so "  " is empty, while Number and
     * BooleanValue never are, so 0.0 or false still count as answers; Phone and Address rely on
     * their own isEmpty.
     */
    fun isEmpty(): Boolean = when (this) {
        is Text -> value.trim().isEmpty()
        is Number -> false
        is BooleanValue -> false
        is Phone -> value.isEmpty
        is Address -> value.isEmpty
        is SingleChoice -> value.isEmpty()
        is MultipleChoice -> values.isEmpty()
        is Files -> value.isEmpty()
        is Empty -> true
    }

    /**
     * MultipleChoice values are joined with a bare comma, so ["a", "b"] gives "a,b"; Phone,
     * Address, Files and Empty give null.
     */
    val stringValue: String?
        get() = when (this) {
            is Text -> value
            is Number -> value.toString()
            is BooleanValue -> value.toString()
            is SingleChoice -> value
            is MultipleChoice -> values.joinToString(",")
            else -> null
        }

    val arrayValue: List<String>
        get() = when (this) {
            is MultipleChoice -> values
            is SingleChoice -> listOf(value)
            is Text -> listOf(value)
            else -> emptyList()
        }

    val additionalText: String?
        get() = when (this) {
            is SingleChoice -> extraText
            is MultipleChoice -> extraText
            else -> null
        }

    fun toSubmissionValue(question: QuestionnaireQuestion): Map<String, Any?>? {
        return when (this) {
            is Text -> mapOf("value" to value)
            is Number -> mapOf("value" to value)
            is BooleanValue -> mapOf("value" to this.value)
            is Phone -> mapOf("value" to mapOf(
                "countryCode" to value.countryCode,
                "callingCode" to value.callingCode,
                "number" to value.number
            ))
            is Address -> mapOf("value" to mapOf(
                "street" to value.street,
                "streetExtraInfo" to value.streetExtraInfo,
                "city" to value.city,
                "state" to value.state,
                "postalCode" to value.postalCode,
                // Submitted as alpha-3 when a mapping exists, otherwise the stored code as is
                "country" to (CountryUtils.alpha2ToAlpha3(value.country) ?: value.country)
            ))
            is SingleChoice -> {
                // The "text" key is added only when extraText is non-null, so an empty extra text
                // is still sent.
                val map = mutableMapOf<String, Any?>("value" to value)
                extraText?.let { map["text"] = it }
                map
            }
            is MultipleChoice -> {
                val map = mutableMapOf<String, Any?>("value" to values)
                extraText?.let { map["text"] = it }
                map
            }
            is Files -> null
            is Empty -> null
        }
    }
}
