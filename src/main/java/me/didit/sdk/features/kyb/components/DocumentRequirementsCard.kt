/*
 * Renders a rounded, bordered card that lists each field an uploaded document must match. Each row
 * has an info icon, a label and, when present, the expected value. The composable reads the
 * must-match list from the requirements and emits nothing when that list is null or empty.
 * Otherwise it builds one row per entry, in list order. Labels come from a private map of known
 * field keys to string resources, and unknown keys fall back to text built from the key itself.
 */
package me.didit.sdk.features.kyb.components

import me.didit.sdk.models.kyb.KybDocumentMatchField
import me.didit.sdk.models.kyb.KybDocumentRequirements
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.ThemeManager
import me.didit.sdk.R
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Lists the fields that an uploaded document must match. Shows nothing when there are none.
 */
@Composable
fun DocumentRequirementsCard(
    requirements: KybDocumentRequirements?,
    modifier: Modifier = Modifier
) {
    // A null requirements object and a null mustMatch both become an empty list, so this single
    // check covers every empty case. Returning here also skips the trailing spacer, so a hidden
    // card leaves no gap.
    val rules: List<KybDocumentMatchField> = requirements?.mustMatch.orEmpty()
    if (rules.isEmpty()) return

    // The card and the spacer share this column, so the space below appears only when the card is
    // shown.
    Column(modifier = modifier.fillMaxWidth()) {
        // Clip and border use the same 16dp shape, so the tinted background and the outline have
        // matching corners. Padding comes last, so it insets the content inside the border.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(color = ThemeManager.surface2.copy(alpha = 0.3f))
                .border(
                    width = 1.dp,
                    color = ThemeManager.pillText.copy(alpha = 0.15f),
                    shape = RoundedCornerShape(16.dp)
                )
                .padding(16.dp)
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    text = stringResource(id = R.string.kyb_documents_requirements_title),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = ThemeManager.primary
                )

                // Entries are not merged, so a field listed twice gives two rows.
                rules.forEach { rule ->
                    // Fall back to a humanized field key when no localized label is known
                    val fieldLabel = REQUIREMENT_FIELD_LABELS[rule.field]?.let { stringResource(id = it) }
                        ?: rule.field.replace('_', ' ').replaceFirstChar { it.uppercase() }

                    // A key missing from the map, such as "trade_name", gets the label "Trade
                    // name". If the value is null or empty, the row shows only the dimmed label.
                    // Otherwise the label is followed by a dash and the value in bold primary
                    // color, for example "Company name — 12345".
                    val annotatedText = buildAnnotatedString {
                        withStyle(
                            style = SpanStyle(
                                color = ThemeManager.secondary.copy(alpha = 0.7f)
                            )
                        ) {
                            append(fieldLabel)
                        }
                        if (!rule.value.isNullOrEmpty()) {
                            withStyle(
                                style = SpanStyle(
                                    color = ThemeManager.primary,
                                    fontWeight = FontWeight.SemiBold
                                )
                            ) {
                                append(" — ${rule.value}")
                            }
                        }
                    }

                    // Top alignment keeps the icon level with the first line of text when the text
                    // wraps.
                    Row(
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // A null content description treats the icon as decorative, so
                        // accessibility services read only the row text.
                        Icon(
                            imageVector = Icons.Filled.Info,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = ThemeManager.button1
                        )
                        // Weight 1 gives the text the width left after the icon, so long values
                        // wrap instead of pushing the icon out.
                        Text(
                            text = annotatedText,
                            fontSize = 13.sp,
                            lineHeight = 18.sp,
                            modifier = Modifier.weight(1f)
                        )
                    }
                }
            }
        }

        // This spacing follows the card only when there is at least one rule.
        Spacer(modifier = Modifier.height(DiditDimensions.spacingXL))
    }
}

/**
 * Keys must match a rule's field exactly, including case. Any other key uses the humanized
 * fallback.
 */
private val REQUIREMENT_FIELD_LABELS = mapOf(
    "company_name" to R.string.kyb_documents_requirements_field_company_name,
    "registered_address" to R.string.kyb_documents_requirements_field_registered_address,
    "company_type" to R.string.kyb_documents_requirements_field_company_type,
    "tax_number" to R.string.kyb_documents_requirements_field_tax_number,
    "registration_number" to R.string.kyb_documents_requirements_field_registration_number,
    "incorporation_date" to R.string.kyb_documents_requirements_field_incorporation_date,
    "location_of_registration" to R.string.kyb_documents_requirements_field_location_of_registration
)
