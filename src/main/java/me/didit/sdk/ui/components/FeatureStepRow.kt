/*
 * Draws one step of a verification flow as an icon followed by a label, both chosen from the
 * FeatureType. The private iconResId property picks a drawable and localizedLabel picks a string.
 * FeatureStepRow joins them, applies one tint to both, and scales spacing, icon size and font size
 * together from isBig. Several types share an icon or a label, so the row shows, for example, FACE
 * and LIVENESS identically.
 */
package me.didit.sdk.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import me.didit.sdk.R
import me.didit.sdk.ui.flow.FeatureType
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Maps a [FeatureType] to its vector drawable resource ID.
 */
private val FeatureType.iconResId: Int
    get() = when (this) {
        // This is a when expression with no else branch, so it must cover every FeatureType.
        // Adding an entry stops the build until it gets an icon here and a branch in
        // localizedLabel.
        FeatureType.ID_VERIFICATION -> R.drawable.ic_feature_id_verification
        FeatureType.NFC -> R.drawable.ic_feature_nfc
        // FACE and LIVENESS share the liveness icon, as PHONE/PHONE_VERIFICATION and
        // EMAIL/EMAIL_VERIFICATION do below.
        FeatureType.FACE -> R.drawable.ic_feature_liveness
        FeatureType.LIVENESS -> R.drawable.ic_feature_liveness
        FeatureType.FACE_MATCH -> R.drawable.ic_feature_face_match
        FeatureType.AGE_ESTIMATION -> R.drawable.ic_feature_age_estimation
        FeatureType.PHONE -> R.drawable.ic_feature_phone
        FeatureType.PHONE_VERIFICATION -> R.drawable.ic_feature_phone
        FeatureType.EMAIL -> R.drawable.ic_feature_email
        FeatureType.EMAIL_VERIFICATION -> R.drawable.ic_feature_email
        FeatureType.PROOF_OF_ADDRESS -> R.drawable.ic_feature_poa
        // DOCUMENT_AI reuses the KYB documents icon. BUSINESS_VERIFICATION, KYB_REGISTRY and
        // KYB_COMPANY_AML all share the generic KYB icon.
        FeatureType.DOCUMENT_AI -> R.drawable.ic_feature_kyb_documents
        FeatureType.QUESTIONNAIRE -> R.drawable.ic_feature_questionnaire
        FeatureType.BUSINESS_VERIFICATION -> R.drawable.ic_feature_kyb
        FeatureType.KYB_REGISTRY -> R.drawable.ic_feature_kyb
        FeatureType.KYB_DOCUMENTS -> R.drawable.ic_feature_kyb_documents
        FeatureType.KYB_KEY_PEOPLE -> R.drawable.ic_feature_kyb_key_people
        FeatureType.KYB_COMPANY_AML -> R.drawable.ic_feature_kyb
        FeatureType.AML -> R.drawable.ic_feature_aml
        FeatureType.IP_ANALYSIS -> R.drawable.ic_feature_ip
        FeatureType.DATABASE_VALIDATION -> R.drawable.ic_feature_data
    }

/**
 * Returns the localized display label for a [FeatureType].
 * Features without a string resource fall back to their raw value.
 */
@Composable
fun FeatureType.localizedLabel(): String = when (this) {
    // This must run inside a composable because each branch calls stringResource. That call
    // resolves through the composition's resources, so labels follow the active locale.
    FeatureType.ID_VERIFICATION -> androidx.compose.ui.res.stringResource(R.string.feature_id_verification)
    FeatureType.NFC -> androidx.compose.ui.res.stringResource(R.string.feature_nfc)
    FeatureType.FACE -> androidx.compose.ui.res.stringResource(R.string.feature_face_verification)
    // LIVENESS reuses the face verification string, so FACE and LIVENESS rows read the same.
    FeatureType.LIVENESS -> androidx.compose.ui.res.stringResource(R.string.feature_face_verification)
    FeatureType.FACE_MATCH -> androidx.compose.ui.res.stringResource(R.string.feature_face_match)
    FeatureType.AGE_ESTIMATION -> androidx.compose.ui.res.stringResource(R.string.feature_age_estimation)
    FeatureType.PHONE -> androidx.compose.ui.res.stringResource(R.string.feature_phone_verification)
    FeatureType.PHONE_VERIFICATION -> androidx.compose.ui.res.stringResource(R.string.feature_phone_verification)
    FeatureType.EMAIL -> androidx.compose.ui.res.stringResource(R.string.feature_email_verification)
    FeatureType.EMAIL_VERIFICATION -> androidx.compose.ui.res.stringResource(R.string.feature_email_verification)
    FeatureType.PROOF_OF_ADDRESS -> androidx.compose.ui.res.stringResource(R.string.feature_proof_of_address)
    FeatureType.DOCUMENT_AI -> androidx.compose.ui.res.stringResource(R.string.feature_documents)
    FeatureType.QUESTIONNAIRE -> androidx.compose.ui.res.stringResource(R.string.feature_questionnaire)
    FeatureType.BUSINESS_VERIFICATION -> androidx.compose.ui.res.stringResource(R.string.kyb_feature_label)
    FeatureType.KYB_REGISTRY -> androidx.compose.ui.res.stringResource(R.string.kyb_feature_company_data)
    FeatureType.KYB_DOCUMENTS -> androidx.compose.ui.res.stringResource(R.string.kyb_feature_company_documents)
    FeatureType.KYB_KEY_PEOPLE -> androidx.compose.ui.res.stringResource(R.string.kyb_feature_associated_parties)
    // KYB_COMPANY_AML shows the same company data label as KYB_REGISTRY.
    FeatureType.KYB_COMPANY_AML -> androidx.compose.ui.res.stringResource(R.string.kyb_feature_company_data)
    // AML, IP_ANALYSIS and DATABASE_VALIDATION show their value text unchanged in every locale.
    FeatureType.AML -> value
    FeatureType.IP_ANALYSIS -> value
    FeatureType.DATABASE_VALIDATION -> value
}

/**
 * Reusable feature step row with icon + label.
 *
 * @param feature The feature type.
 * @param isActive Whether the feature is currently active (highlighted).
 * @param isBig Whether to use bigger sizes.
 * @param modifier Compose modifier.
 */
@Composable
fun FeatureStepRow(
    feature: FeatureType,
    isActive: Boolean = false,
    isBig: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Active rows tint both icon and text with the primary colour, and inactive rows use surface1,
    // so the highlight is carried only by colour.
    val tintColor: Color = if (isActive) ThemeManager.primary else ThemeManager.surface1

    // isBig widens the gap between icon and label from spacingSM to spacingMD.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(
            if (isBig) DiditDimensions.spacingMD else DiditDimensions.spacingSM
        ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // contentDescription is null because the Text beside it already names the feature, so
        // screen readers announce the label once.
        Icon(
            painter = androidx.compose.ui.res.painterResource(feature.iconResId),
            contentDescription = null,
            modifier = Modifier.size(if (isBig) DiditDimensions.iconLarge else DiditDimensions.iconMedium),
            tint = tintColor,
        )
        // This copies stepTitle and overrides only fontSize: 16.sp when isBig, 14.sp otherwise.
        // Every other style attribute stays as stepTitle defines it.
        Text(
            text = feature.localizedLabel(),
            color = tintColor,
            style = DiditTypography.stepTitle.copy(fontSize = if (isBig) 16.sp else 14.sp),
        )
    }
}
