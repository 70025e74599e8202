package me.didit.sdk.features.questionnaire.utils

import android.content.Context
import me.didit.sdk.R

/**
 * Represents a validation error for questionnaire fields.
 *
 * ## Error Types
 * | Error | Meaning |
 * |-------|---------|
 * | [Required] | Required field is missing |
 * | [InvalidEmail] | Email field is not valid |
 * | [InvalidPhoneNumber] | Phone field is not valid |
 * | [InvalidAddress] | Address sub-field is missing |
 * | [MissingAdditionalText] | Additional details were not provided |
 * | [InvalidFormat] | Generic format error with a custom message |
 */
sealed class QuestionnaireValidationError {
    /**
     * A required field is empty or missing.
     */
    data class Required(val fieldName: String) : QuestionnaireValidationError()
    
    /**
     * Email field is not valid.
     */
    data object InvalidEmail : QuestionnaireValidationError()
    
    /**
     * Phone field is not valid.
     */
    data object InvalidPhoneNumber : QuestionnaireValidationError()
    
    /**
     * A required address sub-field is missing.
     */
    data class InvalidAddress(val missingField: String) : QuestionnaireValidationError()
    
    /**
     * Additional text for a field was not provided.
     */
    data class MissingAdditionalText(val fieldName: String) : QuestionnaireValidationError()
    
    /**
     * Generic format validation error carrying its own message.
     */
    data class InvalidFormat(val fieldName: String, val message: String) : QuestionnaireValidationError()
    
    /**
     * Returns localized error message for this validation error.
     */
    fun getMessage(context: Context): String = when (this) {
        is Required -> context.getString(R.string.questionnaire_validation_required, fieldName)
        is InvalidEmail -> context.getString(R.string.questionnaire_validation_invalid_email)
        is InvalidPhoneNumber -> context.getString(R.string.questionnaire_validation_invalid_phone)
        is InvalidAddress -> context.getString(R.string.questionnaire_validation_invalid_address, missingField)
        is MissingAdditionalText -> context.getString(R.string.questionnaire_validation_missing_details, fieldName)
        is InvalidFormat -> message
    }
}
