/*
 * Builds the resubmit information page from the resubmit reasons in DiditSdk.sessionStepData. The
 * reasons are sorted by map key and flattened into (key, feature, reason) triples. A scrollable
 * upper column shows the logo, title, description and, when there are any reasons, a card of rows.
 * A fixed lower column holds the continue button. Each row turns its raw strings into display
 * text. Reason codes are normalised and looked up in reasonCodeResources, and features go through
 * FeatureType.fromValue. Both fall back to a lower-cased, space-separated form of the raw text
 * when no match is found.
 */
package me.didit.sdk.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.models.session.SessionStepData
import me.didit.sdk.ui.components.AppLogo
import me.didit.sdk.ui.components.ButtonSeparator
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.flow.FeatureType
import me.didit.sdk.ui.theme.DiditColors
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager
import java.util.Locale

/**
 * Keys must be upper case with underscores, because translateReasonCode upper-cases its input and
 * swaps spaces for underscores before the lookup. A key in any other form can never match. Any
 * code not listed here shows the fallback text, not the DEFAULT string.
 */
private val reasonCodeResources: Map<String, Int> = mapOf(
    "ADDRESS_MISMATCH_WITH_PROVIDED" to R.string.resubmit_reason_address_mismatch_with_provided,
    "AGE_BELOW_MINIMUM" to R.string.resubmit_reason_age_below_minimum,
    "AGE_NOT_DETECTED" to R.string.resubmit_reason_age_not_detected,
    "AGE_VERIFICATION_FAILED" to R.string.resubmit_reason_age_verification_failed,
    "AML_CHECK_FAILED" to R.string.resubmit_reason_aml_check_failed,
    "BARCODE_NOT_DETECTED" to R.string.resubmit_reason_barcode_not_detected,
    "BARCODE_VALIDATION_FAILED" to R.string.resubmit_reason_barcode_validation_failed,
    "BLACKLISTED" to R.string.resubmit_reason_blacklisted,
    "BREACHED_EMAIL_DETECTED" to R.string.resubmit_reason_breached_email_detected,
    "COULD_NOT_DETECT_DOCUMENT_TYPE" to R.string.resubmit_reason_could_not_detect_document_type,
    "COULD_NOT_PERFORM_AML_SCREENING" to R.string.resubmit_reason_could_not_perform_aml_screening,
    "COULD_NOT_PERFORM_DATABASE_VALIDATION" to R.string.resubmit_reason_could_not_perform_database_validation,
    "COULD_NOT_RECOGNIZE_DOCUMENT" to R.string.resubmit_reason_could_not_recognize_document,
    "COUNTRY_FROM_DOCUMENT_DOES_NOT_MATCH_COUNTRY_FROM_IP" to R.string.resubmit_reason_country_from_document_does_not_match_country_from_ip,
    "COUNTRY_MISMATCH_WITH_PROVIDED" to R.string.resubmit_reason_country_mismatch_with_provided,
    "CUSTOM_STATUS_RULE_TRIGGERED" to R.string.resubmit_reason_custom_status_rule_triggered,
    "DATABASE_VALIDATION_FAILED" to R.string.resubmit_reason_database_validation_failed,
    "DATABASE_VALIDATION_NO_MATCH" to R.string.resubmit_reason_database_validation_no_match,
    "DATABASE_VALIDATION_PARTIAL_MATCH" to R.string.resubmit_reason_database_validation_partial_match,
    "DATA_INCONSISTENT" to R.string.resubmit_reason_data_inconsistent,
    "DATE_OF_BIRTH_NOT_DETECTED" to R.string.resubmit_reason_date_of_birth_not_detected,
    "DEFAULT" to R.string.resubmit_reason_default,
    "DISPOSABLE_EMAIL_DETECTED" to R.string.resubmit_reason_disposable_email_detected,
    "DISPOSABLE_NUMBER_DETECTED" to R.string.resubmit_reason_disposable_number_detected,
    "DOB_MISMATCH_WITH_PROVIDED" to R.string.resubmit_reason_dob_mismatch_with_provided,
    "DOCUMENT_COUNTRY_NOT_ALLOWED" to R.string.resubmit_reason_document_country_not_allowed,
    "DOCUMENT_EXPIRED" to R.string.resubmit_reason_document_expired,
    "DOCUMENT_METADATA_MISMATCH" to R.string.resubmit_reason_document_metadata_mismatch,
    "DOCUMENT_NAME_DIFFERENT_FROM_OTHER_APPROVED_DOCUMENTS" to R.string.resubmit_reason_document_name_different_from_other_approved_documents,
    "DOCUMENT_NOT_SUPPORTED_FOR_APPLICATION" to R.string.resubmit_reason_document_not_supported_for_application,
    "DOCUMENT_NUMBER_NOT_DETECTED" to R.string.resubmit_reason_document_number_not_detected,
    "DOCUMENT_SIDES_MISMATCH" to R.string.resubmit_reason_document_sides_mismatch,
    "EXPIRATION_DATE_NOT_DETECTED" to R.string.resubmit_reason_expiration_date_not_detected,
    "FRONT_SIDE_UPLOADED_WHEN_BACK_EXPECTED" to R.string.resubmit_reason_front_side_uploaded_when_back_expected,
    "FULL_NAME_MISMATCH_WITH_PROVIDED" to R.string.resubmit_reason_full_name_mismatch_with_provided,
    "FUTURE_ISSUE_DATE" to R.string.resubmit_reason_future_issue_date,
    "GENDER_MISMATCH_WITH_PROVIDED" to R.string.resubmit_reason_gender_mismatch_with_provided,
    "HIGH_FACE_LUMINANCE" to R.string.resubmit_reason_high_face_luminance,
    "HIGH_FACE_OCCLUSION" to R.string.resubmit_reason_high_face_occlusion,
    "IDENTIFICATION_NUMBER_MISMATCH_WITH_PROVIDED" to R.string.resubmit_reason_identification_number_mismatch_with_provided,
    "INVALID_DATE" to R.string.resubmit_reason_invalid_date,
    "INVALID_DOCUMENT_TYPE" to R.string.resubmit_reason_invalid_document_type,
    "LOW_FACE_LUMINANCE" to R.string.resubmit_reason_low_face_luminance,
    "LOW_FACE_MATCH_SIMILARITY" to R.string.resubmit_reason_low_face_match_similarity,
    "LOW_FACE_QUALITY" to R.string.resubmit_reason_low_face_quality,
    "LOW_LIVENESS_SCORE" to R.string.resubmit_reason_low_liveness_score,
    "MAXIMUM_AGE_EXCEEDED" to R.string.resubmit_reason_maximum_age_exceeded,
    "MINIMUM_AGE_NOT_MET" to R.string.resubmit_reason_minimum_age_not_met,
    "MISSING_ADDRESS_INFORMATION" to R.string.resubmit_reason_missing_address_information,
    "MRZ_NOT_DETECTED" to R.string.resubmit_reason_mrz_not_detected,
    "MRZ_VALIDATION_FAILED" to R.string.resubmit_reason_mrz_validation_failed,
    "MULTIPLE_FACES_DETECTED" to R.string.resubmit_reason_multiple_faces_detected,
    "NAME_MISMATCH_WITH_PROVIDED" to R.string.resubmit_reason_name_mismatch_with_provided,
    "NAME_NOT_DETECTED" to R.string.resubmit_reason_name_not_detected,
    "NATIONALITY_MISMATCH_WITH_PROVIDED" to R.string.resubmit_reason_nationality_mismatch_with_provided,
    "NO_FACE_DETECTED" to R.string.resubmit_reason_no_face_detected,
    "POA_COUNTRY_MISMATCH_WITH_PROVIDED" to R.string.resubmit_reason_poa_country_mismatch_with_provided,
    "POA_DOCUMENT_EXPIRED" to R.string.resubmit_reason_poa_document_expired,
    "POA_DOCUMENT_NOT_SUPPORTED" to R.string.resubmit_reason_poa_document_not_supported,
    "POA_NAME_NOT_DETECTED" to R.string.resubmit_reason_poa_name_not_detected,
    "POOR_DOCUMENT_QUALITY" to R.string.resubmit_reason_poor_document_quality,
    "PORTRAIT_IMAGE_NOT_DETECTED" to R.string.resubmit_reason_portrait_image_not_detected,
    "PORTRAIT_MANIPULATION_DETECTED" to R.string.resubmit_reason_portrait_manipulation_detected,
    "POSSIBLE_MATCH_FOUND" to R.string.resubmit_reason_possible_match_found,
    "PRINTED_COPY_DETECTED" to R.string.resubmit_reason_printed_copy_detected,
    "PRIVATE_NETWORK_DETECTED" to R.string.resubmit_reason_private_network_detected,
    "QR_NOT_DETECTED" to R.string.resubmit_reason_qr_not_detected,
    "QR_VALIDATION_FAILED" to R.string.resubmit_reason_qr_validation_failed,
    "SCREEN_CAPTURE_DETECTED" to R.string.resubmit_reason_screen_capture_detected,
    "UNABLE_TO_EXTRACT_ISSUE_DATE" to R.string.resubmit_reason_unable_to_extract_issue_date,
    "UNSUPPORTED_DOCUMENT_LANGUAGE" to R.string.resubmit_reason_unsupported_document_language,
    "VERIFICATION_CODE_ATTEMPTS_EXCEEDED" to R.string.resubmit_reason_verification_code_attempts_exceeded,
    "VOIP_NUMBER_DETECTED" to R.string.resubmit_reason_voip_number_detected,
)

/**
 * Full-screen page listing the session's resubmit reasons (`feature -> reason`) with a button to
 * continue. Driven by the current [SessionStepData].
 */
@Composable
fun ResubmitInfoScreen(
    onContinue: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Nothing is remembered, so the data is read again each time this function recomposes. If the
    // data is null, or it has no resubmitReasons, the list is empty. Sorting by key gives a stable
    // order whatever the map's own iteration order is. For example, keys "b" and "a" render the
    // "a" row first. The key is kept in each triple, but only the second and third parts are
    // displayed.
    val data: SessionStepData? = DiditSdk.sessionStepData
    // (key, feature, reason), ordered by key
    val reasons: List<Triple<String, String, String>> = data?.resubmitReasons
        ?.entries
        ?.sortedBy { it.key }
        ?.map { entry -> Triple(entry.key, entry.value.feature, entry.value.reason) }
        ?: emptyList()

    // The screen is split in two: the first child is a weighted, scrolling content column and the
    // second is a fixed action column.
    ScreenContainer(modifier = modifier) {
        // weight(1f) relies on the scope that ScreenContainer's content lambda provides. It gives
        // this column the space left over, and verticalScroll lets long reason lists go beyond it.
        // Because padding comes after verticalScroll, the horizontal inset applies to the scrolled
        // content.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(start = DiditDimensions.spacingLG, end = DiditDimensions.spacingLG),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The column itself has no top padding, so the logo carries the top inset here.
            AppLogo(
                Modifier.padding(top = DiditDimensions.spacingLG),
                DiditDimensions.logoHeightLarge,
                true,
            )

            // Each block in this column is separated by an explicit Spacer, because the column
            // sets no verticalArrangement.
            Spacer(Modifier.height(DiditDimensions.spacingLG))

            Text(
                text = stringResource(R.string.resubmit_modal_title),
                style = DiditTypography.title,
                color = ThemeManager.primary,
                textAlign = TextAlign.Center,
            )

            // The smaller spacingXS gap keeps the description visually tied to the title.
            Spacer(Modifier.height(DiditDimensions.spacingXS))

            Text(
                text = stringResource(R.string.resubmit_modal_description),
                style = DiditTypography.body,
                color = ThemeManager.secondary,
                textAlign = TextAlign.Center,
            )

            // With an empty list, the card and its leading spacer are both skipped, and only the
            // title and description appear above the bottom gap.
            if (reasons.isNotEmpty()) {
                Spacer(Modifier.height(DiditDimensions.spacingLG))
                // The already-sorted list is passed on, so rows appear in key order.
                ReasonsCard(reasons = reasons)
            }

            // This trailing spacer leaves a gap between the last scrolled item and the action
            // column.
            Spacer(Modifier.height(DiditDimensions.spacingLG))
        }

        // This column sits outside the scroll area, so the continue button stays on screen however
        // many reasons there are. spacedBy puts spacingMD between the separator, the button and
        // the footer.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = DiditDimensions.spacingLG,
                    end = DiditDimensions.spacingLG,
                    bottom = DiditDimensions.spacingLG,
                ),
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The separator marks the boundary between the scrolling content and the actions.
            ButtonSeparator()

            // The callback is passed straight through, so what happens after continue is decided
            // entirely by the caller.
            PrimaryButton(
                text = stringResource(R.string.resubmit_continue_button),
                onClick = onContinue,
            )

            // The footer is the last item in the fixed column and sits above the bottom padding.
            PoweredByView()
        }
    }
}

/** Bordered surface-2 card rendering each `feature` / `reason` row. */
@Composable
private fun ReasonsCard(reasons: List<Triple<String, String, String>>) {
    // Modifier order matters here. Background and border use the same 12dp shape so their edges
    // match. Padding comes last, so the fill and border cover the full card and only the content
    // is inset by spacingMD.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                color = ThemeManager.surface2,
                shape = RoundedCornerShape(12.dp),
            )
            .border(
                width = 1.dp,
                color = ThemeManager.secondary.copy(alpha = 0.2f),
                shape = RoundedCornerShape(12.dp),
            )
            .padding(DiditDimensions.spacingMD),
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
    ) {
        // The header is the first child, so spacedBy spacing also separates it from what follows.
        Text(
            text = stringResource(R.string.resubmit_reasons_title),
            style = DiditTypography.body,
            color = ThemeManager.primary,
            fontWeight = FontWeight.SemiBold,
        )

        // spacedBy adds spacingSM on both sides of this spacer, so the gap from header to first
        // row is spacingSM + 4dp + spacingSM.
        Spacer(Modifier.height(4.dp))

        // Dividers are children of the card column too, so each one also gets spacingSM above and
        // below it.
        reasons.forEachIndexed { index, entry ->
            ReasonRow(feature = entry.second, reason = entry.third)
            // Dividers are drawn only between rows. With 3 reasons, indices 0 and 1 are followed
            // by a divider and index 2 is not, giving 2 dividers. A single reason gets none.
            if (index < reasons.size - 1) {
                // The divider is tinted from surface1 at 10% alpha, a faint line against the
                // card's surface2 fill.
                HorizontalDivider(
                    thickness = 1.dp,
                    color = ThemeManager.surface1.copy(alpha = 0.1f),
                )
            }
        }
    }
}

/** A single `feature` (primary) + `reason` (secondary) row with a leading close-circle icon. */
@Composable
private fun ReasonRow(
    feature: String,
    reason: String,
) {
    // Alignment.Top keeps the icon level with the first line when the reason text wraps onto
    // several lines.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
        verticalAlignment = Alignment.Top,
    ) {
        // With a null contentDescription the icon is decorative, and accessibility services skip
        // it. The row's text carries the meaning. The 2dp top padding lies inside the 20dp size,
        // which moves the glyph down slightly against the top-aligned text.
        Icon(
            painter = painterResource(R.drawable.ic_close_circle_fill),
            contentDescription = null,
            tint = DiditColors.warning,
            modifier = Modifier
                .size(20.dp)
                .padding(top = 2.dp),
        )

        // The feature text is stacked above the reason text with a 2dp gap.
        Column(
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // translateFeatureName is a plain function, so it can be called from here without
            // composable context.
            Text(
                text = feature.translateFeatureName(),
                style = DiditTypography.body,
                color = ThemeManager.primary,
                fontWeight = FontWeight.SemiBold,
            )
            // translateReasonCode is composable because it resolves string resources.
            Text(
                text = reason.translateReasonCode(),
                style = DiditTypography.caption,
                color = ThemeManager.secondary,
            )
        }
    }
}

/**
 * Maps a language-independent resubmit reason *code* (e.g. `"BLACKLISTED"`) to the localized copy above.
 * Unknown codes fall back to a cleaned-up form of the raw string.
 */
@Composable
private fun String.translateReasonCode(): String {
    // Only the lookup key is normalised, and Locale.ROOT makes the case mapping the same on every
    // device locale. For example, "low face quality" becomes "LOW_FACE_QUALITY", which is found in
    // the map.
    val resId = reasonCodeResources[this.uppercase(Locale.ROOT).replace(" ", "_")]
    // A null result means the normalised code is not in the map.
    if (resId != null) {
        // stringResource resolves against the current configuration, so the message follows the
        // app's language.
        return stringResource(resId)
    }
    // Clean up unknown codes: replace underscores with spaces and capitalize
    val cleaned = replace("_", " ").lowercase(Locale.ROOT)
    // The fallback starts from the original string, not the normalised key. For example,
    // "SOME_NEW_CODE" becomes "some new code" and then "Some new code". An empty string stays
    // empty, since replaceFirstChar leaves it unchanged.
    return cleaned.replaceFirstChar { it.uppercase(Locale.ROOT) }
}

/**
 * Normalizes the stored resubmit `feature` value for display: the `FeatureType` enum's `label` is
 * authoritative, and any unknown value falls back to a replace-underscores-and-capitalize pass.
 */
private fun String.translateFeatureName(): String {
    // Look up the feature by its upper-cased value
    FeatureType.fromValue(this.uppercase(Locale.ROOT))?.let { return it.label }

    // This is reached only when fromValue returns null. A value it does not recognise, such as
    // "foo_bar", becomes "foo bar".
    val cleaned = replace("_", " ").lowercase(Locale.ROOT)
    // Only the first character is upper-cased, which gives sentence case, for example "Foo bar".
    return cleaned.replaceFirstChar { it.uppercase(Locale.ROOT) }
}
