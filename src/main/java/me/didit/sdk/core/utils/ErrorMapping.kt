/*
 * Turns error identifiers into localized strings from the app's string resources. The identifiers
 * are either upper-case API codes or specific English sentences. One ordered table pairs each
 * identifier with a title resource and a description resource. getErrorDescription does only an
 * exact lookup. getErrorMessage works down a cascade: an exact lookup, then a case-insensitive
 * substring match in table order, then a generic unknown-error string for unmapped code-shaped
 * input, and finally the input returned unchanged. The only shared state is the immutable table,
 * so calls can be made in any order and from any thread.
 */
package me.didit.sdk.core.utils

import android.content.Context
import me.didit.sdk.R

/**
 * Singleton holding no mutable state; the table and regex below are built once, on first access to
 * the object.
 */
object ErrorMapping {

    /**
     * Pair of string resource IDs resolved through Context.getString. Many entries reuse the same
     * ID for both fields, so for those codes the description repeats the title.
     */
    data class ErrorConfig(
        val titleResId: Int,
        val descriptionResId: Int
    )

    /**
     * Keys are case-sensitive for exact lookup, but getErrorMessage also scans them in declaration
     * order, which mapOf preserves. That makes position meaningful: an earlier key wins a partial
     * match over a later one. Besides API codes, some keys are whole English sentences or title
     * text, so a server message sent verbatim can still be swapped for a localized string.
     */
    private val mapping: Map<String, ErrorConfig> = mapOf(
        "COULD_NOT_DETECT_DOCUMENT_TYPE" to ErrorConfig(
            R.string.error_document_type_not_detected,
            R.string.error_document_type_not_detected
        ),
        "COULD_NOT_RECOGNIZE_DOCUMENT" to ErrorConfig(
            R.string.error_data_extraction_failed,
            R.string.error_data_extraction_failed
        ),
        "DOCUMENT_NOT_SUPPORTED_FOR_APPLICATION" to ErrorConfig(
            R.string.error_document_not_allowed,
            R.string.error_document_not_allowed
        ),
        "DOCUMENT_EXPIRED" to ErrorConfig(
            R.string.error_document_expired,
            R.string.error_document_expired
        ),
        "INVALID_DOCUMENT_TYPE" to ErrorConfig(
            R.string.error_invalid_document,
            R.string.error_invalid_document
        ),
        // Match by title text
        "Invalid document" to ErrorConfig(
            R.string.error_invalid_document,
            R.string.error_invalid_document
        ),
        "BARCODE_NOT_DETECTED" to ErrorConfig(
            R.string.error_barcode_not_detected,
            R.string.error_barcode_not_detected
        ),
        "QR_NOT_DETECTED" to ErrorConfig(
            R.string.error_qr_not_detected,
            R.string.error_qr_not_detected
        ),
        "MRZ_NOT_DETECTED" to ErrorConfig(
            R.string.error_mrz_not_detected,
            R.string.error_mrz_not_detected
        ),
        "MRZ_VALIDATION_FAILED" to ErrorConfig(
            R.string.error_could_not_read_data,
            R.string.error_could_not_read_data
        ),
        "DOCUMENT_NUMBER_NOT_DETECTED" to ErrorConfig(
            R.string.error_document_number_not_detected,
            R.string.error_document_number_not_detected
        ),
        "INVALID_DATE" to ErrorConfig(
            R.string.error_invalid_date,
            R.string.error_invalid_date
        ),
        "UNABLE_TO_EXTRACT_ISSUE_DATE" to ErrorConfig(
            R.string.error_invalid_document,
            R.string.error_invalid_document
        ),
        "FUTURE_ISSUE_DATE" to ErrorConfig(
            R.string.error_invalid_document,
            R.string.error_invalid_document
        ),
        "PORTRAIT_IMAGE_NOT_DETECTED" to ErrorConfig(
            R.string.error_portrait_not_detected,
            R.string.error_portrait_not_detected
        ),
        // POA (Proof of Address) errors
        "POA_DOCUMENT_EXPIRED" to ErrorConfig(
            R.string.error_poa_document_expired,
            R.string.error_poa_document_expired_desc
        ),
        "POA_DOCUMENT_NOT_SUPPORTED" to ErrorConfig(
            R.string.error_poa_document_not_supported,
            R.string.error_poa_document_not_supported_desc
        ),
        "POA_DOCUMENT_NOT_SUPPORTED_FOR_APPLICATION" to ErrorConfig(
            R.string.error_poa_document_not_supported,
            R.string.error_poa_document_not_supported_desc
        ),
        "POA_COUNTRY_MISMATCH_WITH_PROVIDED" to ErrorConfig(
            R.string.error_poa_country_mismatch,
            R.string.error_poa_country_mismatch_desc
        ),
        "MISSING_ADDRESS_INFORMATION" to ErrorConfig(
            R.string.error_poa_missing_address,
            R.string.error_poa_missing_address_desc
        ),
        "POA_NAME_NOT_DETECTED" to ErrorConfig(
            R.string.error_invalid_document,
            R.string.error_invalid_document
        ),
        "UNSUPPORTED_DOCUMENT_LANGUAGE" to ErrorConfig(
            R.string.error_poa_unsupported_language,
            R.string.error_poa_unsupported_language_desc
        ),
        // Generic document errors
        "IMAGE_TOO_BLURRY" to ErrorConfig(
            R.string.error_image_too_blurry,
            R.string.error_image_too_blurry_desc
        ),
        "IMAGE_TOO_DARK" to ErrorConfig(
            R.string.error_image_too_dark,
            R.string.error_image_too_dark_desc
        ),
        "IMAGE_TOO_BRIGHT" to ErrorConfig(
            R.string.error_image_too_bright,
            R.string.error_image_too_bright_desc
        ),
        "IMAGE_RESOLUTION_TOO_LOW" to ErrorConfig(
            R.string.error_image_resolution_too_low,
            R.string.error_image_resolution_too_low_desc
        ),
        "DOCUMENT_NOT_FULLY_VISIBLE" to ErrorConfig(
            R.string.error_document_not_fully_visible,
            R.string.error_document_not_fully_visible_desc
        ),
        "IMAGE_QUALITY_TOO_LOW" to ErrorConfig(
            R.string.error_image_quality_too_low,
            R.string.error_image_quality_too_low_desc
        ),
        "FRONT_SIDE_UPLOADED_WHEN_BACK_EXPECTED" to ErrorConfig(
            R.string.error_wrong_side_scanned,
            R.string.error_wrong_side_scanned
        ),
        "MINIMUM_AGE_NOT_MET" to ErrorConfig(
            R.string.error_minimum_age_not_met,
            R.string.error_minimum_age_not_met_desc
        ),
        "MAXIMUM_AGE_EXCEEDED" to ErrorConfig(
            R.string.error_maximum_age_exceeded,
            R.string.error_maximum_age_exceeded_desc
        ),
        "EXPIRATION_DATE_NOT_DETECTED" to ErrorConfig(
            R.string.error_expiration_date_not_detected,
            R.string.error_expiration_date_not_detected_desc
        ),
        "BARCODE_VALIDATION_FAILED" to ErrorConfig(
            R.string.error_barcode_validation_failed,
            R.string.error_barcode_validation_failed_desc
        ),
        "QR_VALIDATION_FAILED" to ErrorConfig(
            R.string.error_qr_validation_failed,
            R.string.error_qr_validation_failed_desc
        ),
        "NAME_NOT_DETECTED" to ErrorConfig(
            R.string.error_name_not_detected,
            R.string.error_name_not_detected_desc
        ),
        "DATE_OF_BIRTH_NOT_DETECTED" to ErrorConfig(
            R.string.error_date_of_birth_not_detected,
            R.string.error_date_of_birth_not_detected_desc
        ),
        "DOCUMENT_SIDES_MISMATCH" to ErrorConfig(
            R.string.error_document_sides_mismatch,
            R.string.error_document_sides_mismatch_desc
        ),
        "FULL_NAME_MISMATCH_WITH_PROVIDED" to ErrorConfig(
            R.string.error_full_name_mismatch,
            R.string.error_full_name_mismatch_desc
        ),
        "GENDER_MISMATCH_WITH_PROVIDED" to ErrorConfig(
            R.string.error_gender_mismatch,
            R.string.error_gender_mismatch_desc
        ),
        "DOB_MISMATCH_WITH_PROVIDED" to ErrorConfig(
            R.string.error_dob_mismatch,
            R.string.error_dob_mismatch_desc
        ),
        "COUNTRY_MISMATCH_WITH_PROVIDED" to ErrorConfig(
            R.string.error_country_mismatch,
            R.string.error_country_mismatch_desc
        ),
        "NATIONALITY_MISMATCH_WITH_PROVIDED" to ErrorConfig(
            R.string.error_nationality_mismatch,
            R.string.error_nationality_mismatch_desc
        ),
        "IDENTIFICATION_NUMBER_MISMATCH_WITH_PROVIDED" to ErrorConfig(
            R.string.error_id_number_mismatch,
            R.string.error_id_number_mismatch_desc
        ),
        // Biometric errors
        "LOW_LIVENESS_SCORE" to ErrorConfig(
            R.string.error_low_liveness_score,
            R.string.error_low_liveness_score_desc
        ),
        "NO_FACE_DETECTED" to ErrorConfig(
            R.string.error_no_face_detected,
            R.string.error_no_face_detected_desc
        ),
        "LOW_FACE_MATCH_SIMILARITY" to ErrorConfig(
            R.string.error_low_face_match,
            R.string.error_low_face_match_desc
        ),
        "LOW_FACE_QUALITY" to ErrorConfig(
            R.string.error_low_face_quality,
            R.string.error_low_face_quality_desc
        ),
        "HIGH_FACE_OCCLUSION" to ErrorConfig(
            R.string.error_high_face_occlusion,
            R.string.error_high_face_occlusion_desc
        ),
        "SCREEN_CAPTURE_DETECTED" to ErrorConfig(
            R.string.error_screen_capture_detected,
            R.string.error_screen_capture_detected_desc
        ),
        "PRINTED_COPY_DETECTED" to ErrorConfig(
            R.string.error_printed_copy_detected,
            R.string.error_printed_copy_detected_desc
        ),
        "PORTRAIT_MANIPULATION_DETECTED" to ErrorConfig(
            R.string.error_portrait_manipulation,
            R.string.error_portrait_manipulation_desc
        ),
        "NAME_MISMATCH_WITH_PROVIDED" to ErrorConfig(
            R.string.error_name_mismatch,
            R.string.error_name_mismatch_desc
        ),
        "POOR_DOCUMENT_QUALITY" to ErrorConfig(
            R.string.error_poor_document_quality,
            R.string.error_poor_document_quality_desc
        ),
        "DISPOSABLE_NUMBER_DETECTED" to ErrorConfig(
            R.string.error_disposable_number,
            R.string.error_disposable_number_desc
        ),
        "VOIP_NUMBER_DETECTED" to ErrorConfig(
            R.string.error_voip_number,
            R.string.error_voip_number_desc
        ),
        "VERIFICATION_CODE_ATTEMPTS_EXCEEDED" to ErrorConfig(
            R.string.error_verification_code_attempts,
            R.string.error_verification_code_attempts_desc
        ),
        "DISPOSABLE_EMAIL_DETECTED" to ErrorConfig(
            R.string.error_disposable_email,
            R.string.error_disposable_email_desc
        ),
        "BREACHED_EMAIL_DETECTED" to ErrorConfig(
            R.string.error_breached_email,
            R.string.error_breached_email_desc
        ),
        "POSSIBLE_MATCH_FOUND" to ErrorConfig(
            R.string.error_possible_match_found,
            R.string.error_possible_match_found_desc
        ),
        "PRIVATE_NETWORK_DETECTED" to ErrorConfig(
            R.string.error_private_network,
            R.string.error_private_network_desc
        ),
        "COUNTRY_FROM_DOCUMENT_DOES_NOT_MATCH_COUNTRY_FROM_IP" to ErrorConfig(
            R.string.error_country_ip_mismatch,
            R.string.error_country_ip_mismatch_desc
        ),
        "DEFAULT" to ErrorConfig(
            R.string.error_default,
            R.string.error_default_desc
        ),
        "We couldn't process your PDF. Please upload another document or a photo instead." to ErrorConfig(
            R.string.error_pdf_could_not_process,
            R.string.error_pdf_could_not_process
        ),
        "The PDF is encrypted. Please upload a decrypted PDF or a photo instead." to ErrorConfig(
            R.string.error_pdf_encrypted,
            R.string.error_pdf_encrypted
        ),
        "The PDF password is incorrect. Please provide the correct password." to ErrorConfig(
            R.string.error_pdf_password_incorrect,
            R.string.error_pdf_password_incorrect
        ),
    )

    /**
     * Code-shaped input: an upper-case letter followed by at least one more upper-case letter,
     * digit or underscore. A single character therefore never qualifies.
     */
    private val apiKeyPattern = "^[A-Z][A-Z0-9_]+$".toRegex()

    /**
     * String.matches needs the whole string to fit the pattern. "NEW_CODE_42" passes, while
     * "Network error" fails on its lower-case letters and its space.
     */
    private fun isApiErrorKey(message: String): Boolean =
        message.matches(apiKeyPattern)

    /**
     * Exact, case-sensitive lookup only, with no substring fallback. It returns null for any key
     * not in the table. So an input such as "DOCUMENT_EXPIRED_BACK" gets a title from
     * getErrorMessage by partial match but a null description here.
     */
    fun getErrorDescription(context: Context, apiErrorKey: String): String? =
        mapping[apiErrorKey]?.let { context.getString(it.descriptionResId) }

    /**
     * Never returns null. The result is a localized title, the generic unknown-error string, or
     * the caller's own text.
     */
    fun getErrorMessage(context: Context, apiErrorKey: String): String {
        // Exact match first
        mapping[apiErrorKey]?.let {
            // This return inside let exits getErrorMessage itself, so the fallback loop runs only
            // when the exact lookup misses.
            return context.getString(it.titleResId)
        }

        // Partial match fallback
        for ((key, config) in mapping) {
            // Matches in either direction and ignores case. Input containing a key counts:
            // "DOCUMENT_EXPIRED_BACK" contains "DOCUMENT_EXPIRED". A key containing the input also
            // counts: "EXPIRED" is first found inside "DOCUMENT_EXPIRED", which comes before
            // "POA_DOCUMENT_EXPIRED". Lower-case "invalid document" misses the exact lookup but
            // equals "Invalid document" once both are upper-cased. An empty input is contained in
            // every key, so it resolves to the first entry's title. Free text containing a word
            // such as "default" maps to the DEFAULT entry.
            if (apiErrorKey.uppercase().contains(key.uppercase()) ||
                key.uppercase().contains(apiErrorKey.uppercase())
            ) {
                // The first qualifying entry in table order decides the title; later matches are
                // not considered.
                return context.getString(config.titleResId)
            }
        }

        // If it looks like an API error key but wasn't mapped, show a generic message
        if (isApiErrorKey(apiErrorKey)) {
            // Reached only when neither exact nor partial matching found an entry. An unknown code
            // like "NEW_CODE_42" becomes the generic unknown-error string rather than being shown
            // raw. Text that fails the pattern falls through and is returned unchanged.
            return context.getString(R.string.error_unknown)
        }

        // If it's already human-readable, show it as-is
        return apiErrorKey
    }
}
