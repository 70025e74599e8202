/*
 * Renders one pending key-person or corporate-shareholder card in the KYB parties list from a
 * KeyPeoplePending value. PendingPartyRow first derives a display name, a list of metadata labels
 * and an optional nationality pair, then lays them out as a header row, an optional detail row and
 * an optional copy-link pill. The header's trailing StatusBadge turns the raw status string into a
 * localized label with a colour set, and LinkIcon draws the pill's glyph. Copying itself is left
 * to the caller through onCopyLink, and no state is kept between recompositions.
 */
package me.didit.sdk.features.kyb.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import me.didit.sdk.R
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.models.kyb.KeyPeoplePending
import me.didit.sdk.ui.components.RemoteFlagView
import me.didit.sdk.ui.theme.DiditColors
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * A pending KYB party. Renders the name with a status badge, a
 * metadata / nationality row, and a copy-link button while the
 * party's status is `pending` and a verification link is present.
 */
@Composable
fun PendingPartyRow(
    party: KeyPeoplePending,
    onCopyLink: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only the exact string "company" counts as a company. Such parties get a building emoji
    // before the name and a fixed shareholder label in place of their role.
    val isCompany = party.entityType == "company"
    val displayName = if (isCompany) "🏢 ${party.name}" else party.name

    // Labels keep this order: position, then the company label or the role, then ownership. Null
    // or blank values add nothing, so the list can be empty.
    val metadataItems = buildList {
        party.position?.takeIf { it.isNotBlank() }?.let { add(it) }
        if (isCompany) {
            add("Corporate shareholder")
        } else {
            party.role?.takeIf { it.isNotBlank() }?.let {
                // The first character is uppercased before underscores become spaces, so
                // "beneficial_owner" becomes "Beneficial owner".
                val cap = it.replaceFirstChar { ch -> ch.uppercase() }.replace('_', ' ')
                add(cap)
            }
        }
        // Null, zero and negative percentages are skipped. Whole values lose the decimal part, so
        // 25.0 shows as "25%" while 12.5 shows as "12.5%".
        party.ownershipPercent?.takeIf { it > 0 }?.let {
            add("${it.formatOwnership()}%")
        }
    }
    // Yields null for a missing or blank nationality, otherwise a pair of a flag code and a
    // country name. For " deu " the code is "DEU"; if alpha3ToAlpha2 returns null, the take(2)
    // fallback gives "DE".
    val renderedNationality = party.nationality?.let { raw ->
        val upper = raw.trim().uppercase()
        if (upper.isEmpty()) {
            null
        } else {
            // Only three-letter codes are converted; anything else is cut to two letters.
            val iso2 = (if (upper.length == 3) CountryUtils.alpha3ToAlpha2(upper) else null)
                ?: upper.take(2)
            // The name lookup receives the full trimmed, uppercased input, not the derived
            // two-letter code.
            val countryName = CountryUtils.getCountryName(upper)
            iso2 to countryName
        }
    }

    val link = party.verificationLink
    // The button needs an exact, case-sensitive "pending" status and a link that is neither null
    // nor blank.
    val showCopyButton = party.status == "pending" && !link.isNullOrBlank()

    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(ThemeManager.radiusButton))
            .background(ThemeManager.surface2)
            .padding(
                horizontal = DiditDimensions.spacingLG,
                vertical = DiditDimensions.spacingMD,
            ),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the name fill the width left over by the badge, so a long name wraps
            // instead of pushing the badge off the row.
            Text(
                text = displayName,
                modifier = Modifier.weight(1f),
                color = ThemeManager.pillText,
                style = DiditTypography.smallCaption.copy(
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                ),
            )
            StatusBadge(
                status = party.status,
                subFlow = party.subFlow,
            )
        }
        // The detail row is left out entirely when there are no labels and no nationality, so no
        // empty top padding is added.
        if (metadataItems.isNotEmpty() || renderedNationality != null) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = DiditDimensions.spacingXS),
                horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingXS),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (metadataItems.isNotEmpty()) {
                    Text(
                        text = metadataItems.joinToString(" · "),
                        color = ThemeManager.pillText.copy(alpha = 0.6f),
                        style = DiditTypography.smallCaption.copy(fontSize = 12.sp),
                    )
                }
                // The middle dot separator appears only when both the labels and the nationality
                // are shown.
                if (metadataItems.isNotEmpty() && renderedNationality != null) {
                    Text(
                        text = "·",
                        color = ThemeManager.pillText.copy(alpha = 0.6f),
                        style = DiditTypography.smallCaption.copy(fontSize = 12.sp),
                    )
                }
                if (renderedNationality != null) {
                    val (iso2, countryName) = renderedNationality
                    // The flag view receives the code in lowercase; the country name text beside
                    // it comes from the second element of the pair.
                    RemoteFlagView(iso2.lowercase(), 14.dp)
                    Text(
                        text = countryName,
                        color = ThemeManager.pillText.copy(alpha = 0.6f),
                        style = DiditTypography.smallCaption.copy(fontSize = 12.sp),
                    )
                }
            }
        }

        if (showCopyButton) {
            // clickable comes after clip and background but before the inner padding, so the
            // padded area is part of the tap target and the touch feedback stays inside the
            // rounded pill.
            Box(
                modifier = Modifier
                    .padding(top = 10.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(DiditDimensions.radiusFull))
                    .background(ThemeManager.button1.copy(alpha = 0.1f))
                    .clickable(onClick = onCopyLink)
                    .padding(
                        horizontal = DiditDimensions.spacingMD,
                        vertical = DiditDimensions.spacingSM,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    LinkIcon()
                    Text(
                        text = stringResource(R.string.kyb_parties_copy_link),
                        color = ThemeManager.button1,
                        textAlign = TextAlign.Center,
                        style = DiditTypography.smallCaption.copy(
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                        ),
                    )
                }
            }
        }
    }
}

/**
 * Chain-link icon drawn on a 14 dp Canvas: a diagonal line joining
 * two open arcs.
 */
@Composable
private fun LinkIcon() {
    // All coordinates are given in dp and converted with toPx inside the draw scope, so the icon
    // scales with screen density within its 14 dp box.
    Canvas(
        modifier = Modifier.size(14.dp),
    ) {
        val stroke = 1.5.dp.toPx()
        val arcStroke = Stroke(width = stroke, cap = StrokeCap.Round)
        drawLine(
            color = ThemeManager.button1,
            start = Offset(5.7.dp.toPx(), 8.3.dp.toPx()),
            end = Offset(8.3.dp.toPx(), 5.7.dp.toPx()),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )
        // In Compose, angles start at 3 o'clock and run clockwise. This arc's bounds span x 1.8 to
        // 7.6 dp and y 6.8 to 12.6 dp, in the lower-left, and it sweeps from 215° to 425° (65°).
        // The gap it leaves faces the diagonal line.
        drawArc(
            color = ThemeManager.button1,
            startAngle = 215f,
            sweepAngle = 210f,
            useCenter = false,
            topLeft = Offset(1.8.dp.toPx(), 6.8.dp.toPx()),
            size = Size(5.8.dp.toPx(), 5.8.dp.toPx()),
            style = arcStroke,
        )
        // This is the mirror arc in the upper-right, spanning x 6.4 to 12.2 dp and y 1.4 to 7.2
        // dp. It starts 180° after the first one, so its open side faces the line from the other
        // direction.
        drawArc(
            color = ThemeManager.button1,
            startAngle = 35f,
            sweepAngle = 210f,
            useCenter = false,
            topLeft = Offset(6.4.dp.toPx(), 1.4.dp.toPx()),
            size = Size(5.8.dp.toPx(), 5.8.dp.toPx()),
            style = arcStroke,
        )
    }
}

/**
 * Draws a rounded pill with a label and a colour set chosen from status. The status is matched
 * case-insensitively through lowercase, and any status not listed, "pending" included, falls
 * through to the pending style.
 */
@Composable
fun StatusBadge(status: String, subFlow: String? = null) {
    // Each branch builds four values that are destructured in order: label, text colour, fill
    // colour and border colour. In-review and pending share the button1 palette, while verified
    // and declined use the success and error colours.
    val (label, colour, bg, border) = when (status.lowercase()) {
        "in review", "in_review" -> Quad(
            stringResource(R.string.kyb_parties_status_in_review),
            ThemeManager.button1,
            ThemeManager.button1.copy(alpha = 0.1f),
            ThemeManager.button1.copy(alpha = 0.2f),
        )
        "approved", "verified" -> Quad(
            stringResource(R.string.kyb_parties_status_verified),
            DiditColors.success.copy(alpha = 0.64f),
            DiditColors.success.copy(alpha = 0.1f),
            DiditColors.success.copy(alpha = 0.2f),
        )
        "declined" -> Quad(
            stringResource(R.string.kyb_parties_status_declined),
            DiditColors.error,
            DiditColors.error.copy(alpha = 0.1f),
            DiditColors.error.copy(alpha = 0.2f),
        )
        else -> {
            // subFlow is compared exactly, so only "KYB" picks the KYB-specific pending text. Null
            // or any other value gives the generic pending label.
            val baseLabel = if (subFlow == "KYB") {
                stringResource(R.string.kyb_parties_status_kyb_pending)
            } else {
                stringResource(R.string.kyb_parties_status_pending)
            }
            Quad(
                baseLabel,
                ThemeManager.button1,
                ThemeManager.button1.copy(alpha = 0.1f),
                ThemeManager.button1.copy(alpha = 0.2f),
            )
        }
    }

    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(DiditDimensions.radiusFull))
            .background(bg)
            .border(1.dp, border, RoundedCornerShape(DiditDimensions.radiusFull))
            .padding(horizontal = 10.dp, vertical = 4.dp),
    ) {
        // lineHeight is set equal to fontSize, which keeps the badge height close to the 10 sp
        // text plus its 4 dp vertical padding.
        Text(
            text = label,
            color = colour,
            style = DiditTypography.smallCaption.copy(
                fontSize = 10.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 10.sp,
            ),
        )
    }
}

/**
 * A Double with no fractional part prints as an integer, so 40.0 gives "40"; any other value uses
 * the default Double text, so 33.3 gives "33.3".
 */
private fun Double.formatOwnership(): String {
    return if (this % 1.0 == 0.0) this.toInt().toString() else this.toString()
}
