/*
 * Shows a searchable bottom-sheet list of the allowed countries and reports the one the user taps.
 * The allowed codes become (code, name, calling code) triples sorted by name, and only a change to
 * the code list rebuilds them. Each keystroke updates the local search text, which filters those
 * triples again. The lazy list draws one PhoneCountryRow per match. Tapping a row calls onSelect
 * with that code and then onDismiss, while the close button and the sheet's own dismiss call only
 * onDismiss.
 */
package me.didit.sdk.features.phone.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.ui.components.RemoteFlagView
import me.didit.sdk.ui.components.SdkBottomSheet
import me.didit.sdk.ui.components.ThemedRadioIndicator
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Stateless apart from the search query: the caller owns the selection and passes it back as
 * selectedAlpha2, so the radio marks move only after the caller updates that argument.
 */
@Composable
fun PhoneCountryPicker(
    allowedCountryCodes: List<String>,
    selectedAlpha2: String,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // Held in remember, so the query survives recomposition but starts empty each time the picker
    // enters composition.
    var searchText by remember { mutableStateOf("") }

    // Build country list from allowed codes, sorted alphabetically by name
    val allCountries = remember(allowedCountryCodes) {
        // A code with no calling code gets an empty string, so the filter and the row text can
        // treat the third field as a plain String. The sort uses the name as returned, so case
        // affects the order.
        allowedCountryCodes.map { code ->
            Triple(
                code,
                CountryUtils.getCountryName(code),
                CountryUtils.alpha2ToCallingCode(code) ?: ""
            )
        }.sortedBy { it.second }
    }

    // Filter countries by name, code and calling code (with and without + prefix)
    val filteredCountries = remember(searchText, allCountries) {
        // An empty query returns the sorted list as it is, without copying or scanning it.
        if (searchText.isEmpty()) allCountries
        else {
            // Only the query, name and code are lowercased; the calling code is compared as is.
            val query = searchText.lowercase()
            // A row matches if any of the four fields contains the query. For calling code "33",
            // the query "33" hits the bare field, and "+3" fails there but hits "+33", so users
            // can type the plus sign or leave it out.
            allCountries.filter { country ->
                country.second.lowercase().contains(query) ||
                country.first.lowercase().contains(query) ||
                country.third.contains(query) ||
                ("+${country.third}").contains(query)
            }
        }
    }

    // Dismissing the sheet by gesture or a tap outside goes to onDismiss and leaves the selection
    // unchanged.
    SdkBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = ThemeManager.background
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // Drag handle
            Box(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 4.dp),
                contentAlignment = Alignment.Center
            ) {
                // A 36 by 5 dp pill; RoundedCornerShape(50) is a 50 percent corner, which rounds
                // the short ends fully.
                Box(
                    modifier = Modifier
                        .size(width = 36.dp, height = 5.dp)
                        .clip(RoundedCornerShape(50))
                        .background(Color(0xFFCFCFCF))
                )
            }

            // Header
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, top = 4.dp, end = 20.dp, bottom = DiditDimensions.spacingMD)
            ) {
                // Closes without a selection, in the same way as the sheet's own dismiss.
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .size(32.dp)
                        .clip(RoundedCornerShape(50))
                        .background(ThemeManager.surface2)
                        .clickable { onDismiss() },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Filled.Close,
                        contentDescription = "Close",
                        tint = ThemeManager.pillText,
                        modifier = Modifier.size(16.dp)
                    )
                }
                // Aligned to the centre of the header Box on its own, so the side elements do not
                // push it off centre.
                Text(
                    text = stringResource(R.string.questionnaire_country_select_title),
                    style = DiditTypography.headline,
                    color = ThemeManager.primary,
                    modifier = Modifier.align(Alignment.Center)
                )
                // Mirrors the close button so the title stays centred
                Spacer(modifier = Modifier.align(Alignment.CenterEnd).size(32.dp))
            }

            // The shape is used twice below, once to clip and once for the background, so both
            // follow the same corners.
            val searchShape = RoundedCornerShape(ThemeManager.radiusButton)

            // Each edit writes searchText, which is a key of the filteredCountries remember, so
            // the list is filtered again on the next recomposition.
            BasicTextField(
                value = searchText,
                onValueChange = { searchText = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = DiditDimensions.spacingLG)
                    .padding(bottom = DiditDimensions.spacingMD),
                singleLine = true,
                textStyle = TextStyle(color = ThemeManager.pillText).merge(DiditTypography.body),
                cursorBrush = SolidColor(ThemeManager.panel),
                decorationBox = { innerTextField ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(searchShape)
                            .background(ThemeManager.surface2, searchShape)
                            .padding(horizontal = DiditDimensions.spacingLG, vertical = DiditDimensions.spacingMD),
                        horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            imageVector = Icons.Filled.Search,
                            contentDescription = null,
                            tint = ThemeManager.placeholder,
                            modifier = Modifier.size(23.dp)
                        )
                        // weight(1f) gives the text field all the width left after the icon and
                        // the optional clear button.
                        Box(modifier = Modifier.weight(1f)) {
                            // The placeholder is drawn first and innerTextField after it in the
                            // same Box, so the cursor sits over the placeholder while the query is
                            // empty.
                            if (searchText.isEmpty()) {
                                Text(
                                    text = stringResource(R.string.common_search),
                                    style = DiditTypography.body,
                                    color = ThemeManager.placeholder
                                )
                            }
                            innerTextField()
                        }
                        // Clear button when search text is not empty
                        if (searchText.isNotEmpty()) {
                            // Clearing sets the query back to empty, which returns the full sorted
                            // list.
                            IconButton(onClick = { searchText = "" }, modifier = Modifier.size(24.dp)) {
                                Icon(
                                    imageVector = Icons.Filled.Close,
                                    contentDescription = "Clear",
                                    tint = ThemeManager.placeholder,
                                    modifier = Modifier.size(16.dp)
                                )
                            }
                        }
                    }
                }
            )

            // The list gets the same corner radius as the search field.
            val listShape = RoundedCornerShape(ThemeManager.radiusButton)

            // Country list
            Box(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = DiditDimensions.spacingLG)
                    .clip(listShape)
                    .background(ThemeManager.surface2, listShape)
            ) {
                // The Box above takes weight(1f) in the Column, so the list fills the height left
                // under the header and search field and scrolls inside it.
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(DiditDimensions.spacingMD),
                    verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingXS)
                ) {
                    // Rows are keyed by the country code. Compose needs lazy keys to be unique, so
                    // allowedCountryCodes must not contain the same code twice.
                    items(
                        items = filteredCountries,
                        key = { country -> country.first }
                    ) { country ->
                        val isSelected = country.first == selectedAlpha2
                        // onSelect runs before onDismiss, so the caller has the new code before
                        // the sheet is asked to close.
                        PhoneCountryRow(
                            alpha2 = country.first,
                            name = country.second,
                            callingCode = country.third,
                            isSelected = isSelected,
                            onClick = {
                                onSelect(country.first)
                                onDismiss()
                            }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one country as flag, label and radio mark, and the whole row is the tap target.
 */
@Composable
private fun PhoneCountryRow(
    alpha2: String,
    name: String,
    callingCode: String,
    isSelected: Boolean,
    onClick: () -> Unit
) {
    // One shape does both the clipping and the selection tint, so the ripple and the highlight
    // share the same corners.
    val shape = RoundedCornerShape(ThemeManager.radiusButton)

    // The padding comes after clickable, so the padded area also responds to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(
                if (isSelected) ThemeManager.pillText.copy(alpha = 0.06f) else Color.Transparent,
                shape
            )
            .clickable(onClick = onClick)
            .padding(
                horizontal = DiditDimensions.spacingMD,
                vertical = DiditDimensions.spacingSM
            ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The code is lowercased before it reaches the flag view.
        RemoteFlagView(
            countryCode = alpha2.lowercase(),
            size = 32.dp
        )

        Spacer(modifier = Modifier.width(DiditDimensions.spacingMD))

        // A name "Name" with calling code "33" shows as "Name (+33)". An empty code, which the
        // picker stores when no calling code is found, shows the name alone.
        Text(
            text = if (callingCode.isNotBlank()) "$name (+$callingCode)" else name,
            style = DiditTypography.body,
            color = ThemeManager.pillText,
            modifier = Modifier.weight(1f)
        )

        Spacer(modifier = Modifier.width(DiditDimensions.spacingSM))

        // Shows the same selection state as the row tint, so both change together.
        ThemedRadioIndicator(isSelected = isSelected)
    }
}
