/*
 * Draws one key-person entry as a card with three areas: a tappable name row that calls onEdit, a
 * subtitle with position, role, nationality and ownership share, and a KYB/KYC badge beside a
 * close button that calls onRemove. Whether the entry counts as a company decides the name source,
 * the role label and the badge colours. Setting invalid turns the card border red.
 */
package me.didit.sdk.features.kyb.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlin.math.round

import me.didit.sdk.models.kyb.KybKeyPersonInput
import me.didit.sdk.ui.components.RemoteFlagView
import me.didit.sdk.ui.theme.ThemeManager

@Composable
internal fun KeyPersonCard(
    person: KybKeyPersonInput,
    onEdit: () -> Unit,
    onRemove: () -> Unit,
    invalid: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // The match is exact and case-sensitive, so any other entityType, including null, is shown as
    // an individual.
    val isCompany = person.entityType == "company"

    // The first non-blank source wins: a company with a blank companyName falls through to
    // fullName. With firstName "Ana" and lastName null, the joined string "Ana " trims to "Ana".
    // If every name field is blank, the card shows "Untitled".
    val displayName = when {
        isCompany && !person.companyName.isNullOrBlank() -> person.companyName
        !person.fullName.isNullOrBlank() -> person.fullName
        !person.firstName.isNullOrBlank() || !person.lastName.isNullOrBlank() ->
            "${person.firstName ?: ""} ${person.lastName ?: ""}".trim()
        else -> "Untitled"
    }

    // This 60%-alpha version of the primary text colour is shared by every secondary text,
    // separator and icon on the card.
    val muted = ThemeManager.pillText.copy(alpha = 0.6f)
    // The border is always drawn; only its colour changes with invalid.
    val borderColor = when {
        invalid -> Color(0xFFE53E3E)
        else -> Color.Transparent
    }

    // Clipping comes before background so the fill follows the rounded corners. Padding comes last
    // so the content sits inside the border.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(ThemeManager.radiusButton))
            .background(ThemeManager.surface2)
            .border(
                width = 1.dp,
                color = borderColor,
                shape = RoundedCornerShape(ThemeManager.radiusButton),
            )
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Weight 1 gives this column all the width left after the badge and close button.
        Column(
            modifier = Modifier.weight(1f),
        ) {
            // Only this name row opens the editor, not the whole card.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onEdit),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A non-filling weight lets a long name shrink to one line while the edit icon
                // stays visible, and keeps a short name from stretching.
                Text(
                    text = displayName ?: "Untitled",
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    letterSpacing = (-0.78).sp,
                    color = ThemeManager.pillText,
                    maxLines = 1,
                    modifier = Modifier.weight(1f, fill = false),
                )
                Icon(
                    imageVector = Icons.Filled.Edit,
                    contentDescription = null,
                    tint = muted,
                    modifier = Modifier.size(16.dp),
                )
            }

            Spacer(modifier = Modifier.height(4.dp))

            // Companies always read "Corporate shareholder" whatever their role. Otherwise the
            // first letter is capitalised and every underscore becomes a space, so
            // "legal_representative" becomes "Legal representative".
            val role = if (isCompany) "Corporate shareholder" else person.role?.replaceFirstChar { it.uppercase() }?.replace('_', ' ') ?: ""
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // A non-blank position is always followed by a dot separator.
                person.position.takeIf { !it.isNullOrBlank() }?.let {
                    Text(it, fontSize = 12.sp, color = muted, maxLines = 1)
                    Text("·", fontSize = 12.sp, color = muted)
                }

                if (role.isNotBlank()) {
                    Text(role, fontSize = 12.sp, color = muted, maxLines = 1)
                }

                // The same code is lowercased for the flag view and uppercased for the label, so
                // "de" shows the "de" flag beside "DE".
                val nat = person.nationality.takeIf { !it.isNullOrBlank() }
                if (nat != null) {
                    Text("·", fontSize = 12.sp, color = muted)
                    RemoteFlagView(nat.lowercase(), 14.dp)
                    Text(nat.uppercase(), fontSize = 12.sp, color = muted, maxLines = 1)
                }
            }

            val pct = person.ownershipPercent
            // Null and zero shares are hidden. kotlin.math.round sends ties to the even neighbour,
            // so 12.5 shows as 12% and 33.6 as 34%.
            if (pct != null && pct > 0) {
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = "${round(pct).toInt()}% · Ownership",
                    fontSize = 12.sp,
                    color = muted,
                )
            }
        }

        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Companies get a purple "KYB" badge; individuals get "KYC" in the theme's button
            // colour on a light blue background.
            val kind = if (isCompany) "KYB" else "KYC"
            val kindColor = if (isCompany) Color(0xFF7F2BD8) else ThemeManager.button1
            val kindBg = if (isCompany) Color(0xFFEFE4FD) else Color(0xFFE9EFFE)
            Text(
                text = kind,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 10.sp,
                color = kindColor,
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(kindBg)
                    .padding(horizontal = 8.dp, vertical = 4.dp),
            )

            // The remove target is a 24dp circle around a 16dp icon. Clipping before clickable
            // keeps the press ripple circular.
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier
                    .size(24.dp)
                    .clip(CircleShape)
                    .clickable(onClick = onRemove),
            ) {
                Icon(
                    imageVector = Icons.Filled.Close,
                    contentDescription = null,
                    tint = muted,
                    modifier = Modifier.size(16.dp),
                )
            }
        }
    }
}
