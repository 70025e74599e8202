/*
 * Shows the user's chosen country or document type as read-only badges in the document flow. Each
 * of the three public composables turns its model into a localized title and a 24dp icon, then
 * passes them to the private SelectedInfoBadge. That shared layout puts an uppercase caption above
 * a rounded, tinted row that holds the icon and title, so every badge looks the same.
 */
package me.didit.sdk.features.document.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import me.didit.sdk.R
import me.didit.sdk.models.Country
import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.session.POADocumentType
import me.didit.sdk.ui.components.RemoteFlagView
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * The flag comes from RemoteFlagView using the country code, while the title shows the country's
 * name unchanged, with no string-resource lookup.
 */
@Composable
fun SelectedCountryBadge(
    country: Country,
    modifier: Modifier = Modifier,
) {
    SelectedInfoBadge(
        label = stringResource(R.string.document_country_label),
        title = country.name,
        icon = {
            RemoteFlagView(
                country.code,
                modifier = Modifier
                    .size(24.dp),
            )
        },
        modifier = modifier,
    )
}

@Composable
fun SelectedDocumentBadge(
    documentType: DocumentType,
    countryCode: String? = null,
    modifier: Modifier = Modifier,
) {
    // The title and icon both come from resource IDs that DocumentType supplies through getter
    // functions. The icon is tinted with pillText so it matches the title colour.
    SelectedInfoBadge(
        label = stringResource(R.string.document_type_label),
        title = stringResource(documentType.getStringResId()),
        icon = {
            Icon(
                painter = painterResource(documentType.getIconResId()),
                contentDescription = null,
                modifier = Modifier
                    .size(24.dp),
                tint = ThemeManager.pillText,
            )
        },
        modifier = modifier,
    )
}

@Composable
fun SelectedPoaDocumentBadge(
    documentType: POADocumentType,
    modifier: Modifier = Modifier,
) {
    // This mirrors SelectedDocumentBadge, but POADocumentType exposes its resource IDs as
    // properties instead of getter functions.
    SelectedInfoBadge(
        label = stringResource(R.string.document_type_label),
        title = stringResource(documentType.displayNameResId),
        icon = {
            Icon(
                painter = painterResource(documentType.iconResId),
                contentDescription = null,
                modifier = Modifier
                    .size(24.dp),
                tint = ThemeManager.pillText,
            )
        },
        modifier = modifier,
    )
}

@Composable
private fun SelectedInfoBadge(
    label: String,
    title: String,
    icon: @Composable () -> Unit,
    modifier: Modifier = Modifier,
) {
    // fillMaxSize applies after the caller's modifier, so the badge takes all the space its parent
    // allows. Callers should limit its size from outside.
    Column(
        modifier = modifier.fillMaxSize(),
    ) {
        // String.uppercase() does not depend on locale, so the label casing is the same on every
        // device language.
        Text(
            text = label.uppercase(),
            style = DiditTypography.smallCaption,
            color = ThemeManager.surface1,
        )
        Spacer(modifier = Modifier.height(DiditDimensions.spacingXS))
        // IntrinsicSize.Min makes the row as tall as its tallest child. Clip comes before
        // background so the fill gets rounded corners, and padding comes after background so the
        // padding sits inside the coloured area.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min)
                .clip(RoundedCornerShape(ThemeManager.radiusButton))
                .background(ThemeManager.surface2)
                .padding(
                    horizontal = DiditDimensions.spacingLG,
                    vertical = DiditDimensions.spacingMD,
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            icon()
            Spacer(modifier = Modifier.size(DiditDimensions.spacingMD))
            // weight(1f) gives the title whatever width is left after the icon and spacer, so a
            // long name wraps instead of pushing the icon out.
            Text(
                text = title,
                style = DiditTypography.bodyMedium,
                color = ThemeManager.pillText,
                modifier = Modifier.weight(1f),
            )
        }
    }
}
