/*
 * Draws one selectable company row for a KYB search result list, with the whole card acting as the
 * tap target and a radio indicator on the right showing selection. CompanyCard first normalizes
 * the optional registration number, status and type, dropping blank values. It resolves a country
 * from the search country code. It then lays out the name, an optional country and registration
 * line, and an optional badge row. StatusBadge picks colors by matching the status against two
 * fixed word sets, TypeBadge always uses neutral theme colors, and both render through BadgePill.
 */
package me.didit.sdk.features.kyb.components

import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.didit.sdk.R
import me.didit.sdk.models.Country
import me.didit.sdk.models.kyb.KybCompanySearchResult
import me.didit.sdk.ui.components.DiditFlowRow
import me.didit.sdk.ui.components.ThemedRadioIndicator
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Both sets hold lowercase words because StatusBadge lowercases the status before lookup, so
 * matching ignores case but needs the exact word, such as "struck-off" with its hyphen.
 */
private val ACTIVE_STATUSES = setOf("active", "live", "registered", "open")
private val INACTIVE_STATUSES = setOf("inactive", "dissolved", "liquidation", "closed", "dormant", "struck-off")

/**
 * A single selectable company card shown in the search result list:
 * - Company name, registration number, country with flag
 * - Status badge (color-coded: active, inactive, other)
 * - Type badge (neutral)
 * - Radio button indicator on the right
 */
@Composable
fun CompanyCard(
    company: KybCompanySearchResult,
    isSelected: Boolean,
    onClick: () -> Unit,
    searchCountryCode: String? = null,
    modifier: Modifier = Modifier
) {
    // Trimming before the blank check turns whitespace-only values into null, so "  " hides the
    // line or badge instead of showing an empty pill.
    val registrationNumber = company.registrationNumber?.trim()?.takeIf { it.isNotBlank() }
    val status = company.status?.trim()?.takeIf { it.isNotBlank() }
    val type = company.type?.trim()?.takeIf { it.isNotBlank() }
    // Country codes of length 2 are alpha-2, length 3 are looked up directly
    val country = searchCountryCode?.let {
        // For example, "DE" goes through fromAlpha2, a three-letter code goes through from, and
        // any other length, including an empty string, leaves the country null.
        when (it.length) {
            2 -> Country.fromAlpha2(it)
            3 -> Country.from(it)
            else -> null
        }
    }

    // The click handler sits on the card itself, so a tap anywhere on it selects the company, not
    // just a tap on the radio indicator.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .clickable { onClick() },
        shape = RoundedCornerShape(ThemeManager.radiusButton),
        colors = CardDefaults.cardColors(
            containerColor = ThemeManager.surface2
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
    ) {
        // The end padding is larger than the start padding, which gives the radio indicator more
        // room from the card edge; the vertical padding is added separately.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start   = DiditDimensions.spacingMD,
                    end     = DiditDimensions.spacingLG
                )
                .padding(vertical = DiditDimensions.spacingMD),
            horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
            verticalAlignment     = Alignment.CenterVertically
        ) {
            // ── Left: company info ─────────────────────────────────────────
            Column(
                modifier              = Modifier.weight(1f),
                verticalArrangement   = Arrangement.spacedBy(4.dp)
            ) {
                // The name is held to one line with an ellipsis so long names do not push the
                // badges or change the card height.
                Text(
                    text       = company.name,
                    color      = ThemeManager.pillText,
                    fontSize   = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = (-0.3).sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )

                // The country is only shown inside this branch, so a card with a country but no
                // registration number shows neither.
                if (registrationNumber != null) {
                    DiditFlowRow(
                        horizontalSpacing = 6.dp,
                        verticalSpacing = 2.dp
                    ) {
                        // The flag and country name are grouped in their own Row so the flow row
                        // wraps them together as one item.
                        if (country != null) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    text   = country.flagEmoji,
                                    fontSize = 12.sp
                                )
                                Text(
                                    text  = country.name,
                                    color = ThemeManager.pillText.copy(alpha = 0.6f),
                                    fontSize = 11.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                            // The middle dot separates the country from the registration number
                            // and is only drawn when a country comes before it.
                            Text(
                                text = "\u00b7",
                                color = ThemeManager.pillText.copy(alpha = 0.4f),
                                fontSize = 11.sp
                            )
                        }
                        // The label comes from a string resource and the number is shown already
                        // trimmed.
                        Text(
                            text  = "${stringResource(R.string.kyb_results_reg_number)}: $registrationNumber",
                            color = ThemeManager.pillText.copy(alpha = 0.6f),
                            fontSize = 11.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }

                // The badge row is skipped entirely when neither value exists, so no empty spacing
                // is added under the text.
                if (status != null || type != null) {
                    DiditFlowRow(
                        horizontalSpacing = 4.dp,
                        verticalSpacing = 4.dp
                    ) {
                        if (status != null) {
                            StatusBadge(status = status)
                        }
                        if (type != null) {
                            TypeBadge(type = type)
                        }
                    }
                }
            }

            // ── Right: radio indicator ─────────────────────────────────────
            ThemedRadioIndicator(isSelected)
        }
    }
}
/**
 * The badge text stays as given, and only the color lookup uses the normalized key.
 */
@Composable
private fun StatusBadge(status: String) {
    // For example, "Active" becomes "active" and matches the active set, while "Struck off"
    // without the hyphen falls through to the neutral default.
    val key = status.lowercase().trim()
    // background, border and text colors
    val colors = when {
        // The Triple holds the background, border and text colors in that order, matching how they
        // are passed to BadgePill below.
        ACTIVE_STATUSES.contains(key)  -> Triple(
            Color(0x2641D97F),
            Color(0x4041D97F),
            Color(0xFF1A8A4A)
        )

        INACTIVE_STATUSES.contains(key) -> Triple(
            Color(0x26E66E00),
            Color(0x40E66E00),
            Color(0xFFB2531A)
        )

        else -> Triple(
            ThemeManager.pillText.copy(alpha = 0.06f),
            ThemeManager.pillText.copy(alpha = 0.15f),
            ThemeManager.pillText.copy(alpha = 0.7f)
        )
    }

    BadgePill(
        text = status,
        bgColor = colors.first,
        borderColor = colors.second,
        textColor = colors.third
    )
}
/**
 * Type values are never color-coded.
 */
@Composable
private fun TypeBadge(type: String) {
    BadgePill(
        text = type,
        bgColor = ThemeManager.pillText.copy(alpha = 0.06f),
        borderColor = ThemeManager.pillText.copy(alpha = 0.15f),
        textColor = ThemeManager.pillText.copy(alpha = 0.7f)
    )
}

@Composable
private fun BadgePill(
    text: String,
    bgColor: Color,
    borderColor: Color,
    textColor: Color
) {
    // A 50 percent corner radius rounds each short side into a full semicircle, whatever the badge
    // width.
    val pillShape = RoundedCornerShape(percent = 50)
    // The text is uppercased only for display, and setting lineHeight equal to fontSize keeps the
    // pill height set by the vertical padding.
    Text(
        text       = text.uppercase(),
        modifier   = Modifier
            .background(color = bgColor, shape = pillShape)
            .border(width = 1.dp, color = borderColor, shape = pillShape)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        color      = textColor,
        fontSize   = 9.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 0.5.sp,
        lineHeight = 9.sp,
        maxLines = 1
    )
}
