/*
 * Draws one card of a KYB document checklist: a round step indicator, the group title, a status
 * pill and a line naming the documents that are accepted. GroupState chooses every state-dependent
 * colour, icon and text. The group key picks a fixed list of subtypes, which is filtered by the
 * config's enabled flag. Each remaining subtype becomes a string resource, tried first through
 * KybCountryDocumentNames with the company country code and then through SUBTYPE_LABELS.
 * getDocumentGroupLabel is a separate helper that turns a group key into an English title.
 */
package me.didit.sdk.features.kyb.components

import androidx.compose.ui.text.font.FontWeight
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Lock
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.didit.sdk.R
import me.didit.sdk.models.kyb.KybDocSubtypeConfigRaw
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Keys are uppercase, and the card uppercases groupKey before lookup, so "legal_presence" also
 * matches. A list's order is the order in which names appear on the card. A group key not listed
 * here gives no subtypes, so the accepted-documents line is left out.
 */
private val KYB_SUBTYPES_BY_GROUP = mapOf(
    "LEGAL_PRESENCE" to listOf("CERTIFICATE_OF_INCORPORATION", "CERTIFICATE_OF_GOOD_STANDING", "CERTIFICATE_OF_INCUMBENCY", "REGISTRY_EXCERPT", "BUSINESS_LICENSE", "TAX_REGISTRATION"),
    "COMPANY_DETAILS" to listOf("CONFIRMATION_STATEMENT", "ANNUAL_RETURN", "STATEMENT_OF_INFORMATION"),
    "OWNERSHIP_STRUCTURE" to listOf("SHAREHOLDER_REGISTRY", "MEMORANDUM_OF_ASSOCIATION", "ARTICLES_OF_ASSOCIATION"),
    "REPRESENTATIVES_AUTHORIZATION" to listOf("DIRECTOR_REGISTRY", "POWER_OF_ATTORNEY", "TRUST_AGREEMENT"),
    "OTHER" to listOf("UNKNOWN")
)

/**
 * Fallback labels for when no country-specific name exists. A subtype that has neither a country
 * name nor an entry here is dropped from the displayed list by mapNotNull.
 */
private val SUBTYPE_LABELS = mapOf(
    "CERTIFICATE_OF_INCORPORATION" to R.string.kyb_subtype_certificate_of_incorporation,
    "CERTIFICATE_OF_GOOD_STANDING" to R.string.kyb_subtype_certificate_of_good_standing,
    "CERTIFICATE_OF_INCUMBENCY" to R.string.kyb_subtype_certificate_of_incumbency,
    "REGISTRY_EXCERPT" to R.string.kyb_subtype_registry_excerpt,
    "BUSINESS_LICENSE" to R.string.kyb_subtype_business_license,
    "TAX_REGISTRATION" to R.string.kyb_subtype_tax_registration,
    "CONFIRMATION_STATEMENT" to R.string.kyb_subtype_confirmation_statement,
    "ANNUAL_RETURN" to R.string.kyb_subtype_annual_return,
    "STATEMENT_OF_INFORMATION" to R.string.kyb_subtype_statement_of_information,
    "SHAREHOLDER_REGISTRY" to R.string.kyb_subtype_shareholder_registry,
    "MEMORANDUM_OF_ASSOCIATION" to R.string.kyb_subtype_memorandum_of_association,
    "ARTICLES_OF_ASSOCIATION" to R.string.kyb_subtype_articles_of_association,
    "DIRECTOR_REGISTRY" to R.string.kyb_subtype_director_registry,
    "POWER_OF_ATTORNEY" to R.string.kyb_subtype_power_of_attorney,
    "TRUST_AGREEMENT" to R.string.kyb_subtype_trust_agreement,
    "UNKNOWN" to R.string.kyb_subtype_unknown
)

/**
 * index is zero-based and appears on screen only in the ACTIVE state, as index + 1. A null
 * subtypeConfig leaves every subtype of the group shown.
 */
@Composable
fun DocumentGroupCard(
    groupLabel: String,
    groupKey: String,
    subtypeConfig: Map<String, KybDocSubtypeConfigRaw>?,
    index: Int,
    state: GroupState,
    modifier: Modifier = Modifier,
    companyCountryCode: String? = null
) {
    // Used only as the border colour below. It is the same pillText hue at three strengths: 0.4
    // active, 0.15 completed, 0.1 locked.
    val backgroundColor = when (state) {
        GroupState.ACTIVE -> ThemeManager.pillText.copy(alpha = 0.4f)
        GroupState.COMPLETED -> ThemeManager.pillText.copy(alpha = 0.15f)
        GroupState.LOCKED -> ThemeManager.pillText.copy(alpha = 0.1f)
    }
    // The alpha modifier dims the whole card, so it stacks with the colours' own alpha. A locked
    // border ends up at about 0.1 × 0.6 = 0.06 opacity.
    val opacity = if (state == GroupState.LOCKED) 0.6f else 1.0f
    
    val subtypes = KYB_SUBTYPES_BY_GROUP[groupKey.uppercase()] ?: emptyList()
    // Only an explicit enabled = false hides a subtype. A null map, a missing entry or a null flag
    // all fall through to true.
    val enabledSubtypes = subtypes.filter { subtype ->
        subtypeConfig?.get(subtype)?.enabled ?: true
    }
    
    // Padding comes after the border, so the content sits 16dp inside the 1dp outline rather than
    // the outline being inset.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .alpha(opacity)
            .clip(RoundedCornerShape(16.dp))
            .border(1.dp, backgroundColor, RoundedCornerShape(16.dp))
            .padding(16.dp)
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Step indicator
            val indicatorColor = when (state) {
                GroupState.ACTIVE -> ThemeManager.surface2
                GroupState.COMPLETED -> ThemeManager.button1
                GroupState.LOCKED -> ThemeManager.surface2.copy(alpha = 0.5f)
            }
            // A fixed 32dp circle keeps the title column aligned whichever content the state puts
            // inside it.
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .clip(CircleShape)
                    .background(indicatorColor),
                contentAlignment = Alignment.Center
            ) {
                // With index 0 the active circle reads "1". The icons pass a null
                // contentDescription, so accessibility services treat them as decorative.
                when (state) {
                    GroupState.ACTIVE -> Text(
                        text = "${index + 1}",
                        color = ThemeManager.pillText,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                    GroupState.COMPLETED -> Icon(
                        imageVector = Icons.Filled.Check,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = ThemeManager.buttonText1
                    )
                    GroupState.LOCKED -> Icon(
                        imageVector = Icons.Filled.Lock,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = ThemeManager.pillText.copy(alpha = 0.4f)
                    )
                }
            }
            
            // weight(1f) gives this column all the width left after the 32dp indicator and the
            // 12dp gap, so long labels wrap instead of pushing the row wider.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = groupLabel,
                        color = ThemeManager.primary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold
                    )
                    
                    // Status pill
                    val statusText = when (state) {
                        GroupState.ACTIVE -> stringResource(R.string.kyb_documents_required_now)
                        GroupState.COMPLETED -> stringResource(R.string.kyb_documents_uploaded)
                        GroupState.LOCKED -> stringResource(R.string.kyb_documents_next)
                    }
                    // The completed pill pairs a faint button1 background with full button1 text,
                    // matching the button1 fill of the completed indicator circle.
                    val pillBg = when (state) {
                        GroupState.ACTIVE -> ThemeManager.surface2
                        GroupState.COMPLETED -> ThemeManager.button1.copy(alpha = 0.15f)
                        GroupState.LOCKED -> ThemeManager.surface2.copy(alpha = 0.4f)
                    }
                    val pillText = when (state) {
                        GroupState.ACTIVE -> ThemeManager.pillText
                        GroupState.COMPLETED -> ThemeManager.button1
                        GroupState.LOCKED -> ThemeManager.pillText.copy(alpha = 0.5f)
                    }
                    // RoundedCornerShape(50) is a percentage, so the ends are fully rounded. The
                    // background is set before the padding, so the colour also covers the padding.
                    Text(
                        text = statusText,
                        modifier = Modifier.background(pillBg, RoundedCornerShape(50)).padding(horizontal = 8.dp, vertical = 3.dp),
                        color = pillText,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
                
                // Accepted document names
                if (enabledSubtypes.isNotEmpty()) {
                    // The check is on enabled subtypes, not resolved names. If no enabled subtype
                    // resolves to a resource, the line still shows the label followed by ": "
                    // alone.
                    Spacer(modifier = Modifier.height(2.dp))
                    
                    // Prepare display names
                    val acceptedLabel = stringResource(R.string.kyb_documents_accepted_any_one)
                    // The country-specific resource wins when KybCountryDocumentNames returns one
                    // for this subtype and country. Otherwise the generic label is used.
                    val names = enabledSubtypes.mapNotNull { subtype ->
                        // Resolve country-specific name or fallback to subtype label
                        val resId = KybCountryDocumentNames.subtypeRes(subtype, companyCountryCode)
                            ?: SUBTYPE_LABELS[subtype]
                        // A subtype with no resource from either source yields null here and is
                        // skipped instead of showing a raw key.
                        resId?.let { stringResource(it) }
                    }
                    
                    // Build the string: "<accepted label>: Name1, Name2, ..."
                    val fullSpannedText = buildAnnotatedString {
                        // The label and the separators use secondary at 0.7 alpha, while the names
                        // use full secondary in SemiBold. With two names the spans are label,
                        // name1, ", ", name2.
                        withStyle(style = SpanStyle(color = ThemeManager.secondary.copy(alpha = 0.7f))) {
                            append("$acceptedLabel: ")
                        }
                        // The comma goes before every name except the first, so there is no
                        // trailing comma and a single name gets no separator.
                        names.forEachIndexed { idx, name ->
                            if (idx > 0) {
                                withStyle(style = SpanStyle(color = ThemeManager.secondary.copy(alpha = 0.7f))) {
                                    append(", ")
                                }
                            }
                            withStyle(style = SpanStyle(
                                color = ThemeManager.secondary,
                                fontWeight = FontWeight.SemiBold
                            )) {
                                append(name)
                            }
                        }
                    }
                    
                    Text(
                        text = fullSpannedText,
                        fontSize = 13.sp,
                        lineHeight = 18.sp
                    )
                }
            }
        }
    }
}

/**
 * Labels here are fixed English strings, not string resources, so they do not follow the device
 * locale.
 */
fun getDocumentGroupLabel(group: String): String {
    val labels = mapOf(
        "LEGAL_PRESENCE" to "Legal presence",
        "COMPANY_DETAILS" to "Company details",
        "OWNERSHIP_STRUCTURE" to "Ownership structure",
        "REPRESENTATIVES_AUTHORIZATION" to "Representatives authorization",
        "OTHER" to "Other"
    )
    // Keys not in the map are title-cased. "beneficial_owners" is uppercased for lookup and
    // misses, becomes "beneficial owners", and then has each word's first character uppercased to
    // give "Beneficial Owners". Characters after the first in each word keep their original case.
    return labels[group.uppercase()] ?: group.replace('_', ' ').split(' ').joinToString(separator = " ") { it.replaceFirstChar { char -> char.uppercase() } }
}
