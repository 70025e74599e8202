/*
 * Shows a full-height bottom sheet where the user picks a country by searching a list; tapping a
 * row reports it and then closes the sheet. CountrySelectionModal holds the search text and
 * derives the visible list from it. It chooses one of three bodies: a no-countries message, an
 * empty-search message, or CountryList. CountryList can pin the preselected country in its own
 * section above the rest, but only while the search is empty. A scroll-driven flag in CountryList
 * turns the bottomFadingEdge mask off once the last row is visible.
 */
package me.didit.sdk.features.document.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.models.Country
import me.didit.sdk.ui.components.RemoteFlagView
import me.didit.sdk.ui.components.SdkBottomSheet
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * CountrySelectionModal: Modal overlay to select a country from a provided list.
 * Features search/filtering and remote flags.
 */
@Composable
fun CountrySelectionModal(
    countries: List<Country>,
    selectedCountry: Country?,
    preselectedCountry: Country? = null,
    onCountrySelected: (Country) -> Unit,
    onDismiss: () -> Unit
) {
    // Search text is kept only inside this composable and starts empty each time the modal enters
    // composition. It resets whenever the sheet leaves and re-enters composition.
    var searchText by remember { mutableStateOf("") }

    // Filter countries based on search text and exclude preselected from normal list
    val displayedCountries by remember(searchText, countries, preselectedCountry) {
        // The remember keys rebuild this derived state when the plain parameters countries or
        // preselectedCountry change, since derivedStateOf only tracks snapshot state such as
        // searchText.
        derivedStateOf {
            // An empty query skips Country.search and shows the list as given; any non-empty
            // query, even a single space, goes through Country.search.
            val filtered = if (searchText.isEmpty()) {
                countries
            } else {
                Country.search(searchText, countries)
            }
            // The preselected country is removed by code only when not searching, because
            // CountryList then shows it in its own section. While searching, it stays among the
            // results and the section is not shown, so it appears exactly once either way.
            if (searchText.isEmpty() && preselectedCountry != null) {
                filtered.filter { it.code != preselectedCountry.code }
            } else {
                filtered
            }
        }
    }

    // A height fraction of 1f lets the sheet use the full available height for the list.
    SdkBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = ThemeManager.background,
        fillMaxHeightFraction = 1f,
        content = {
            Column(
                modifier = Modifier.fillMaxSize().imePadding()
            ) {
                // Header (pill, close X left, centered title)
                ModalHeader(onDismiss = onDismiss)

                // Search Field + search icon + optional X
                SearchField(
                    text = searchText,
                    onTextChange = { searchText = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 32.dp)
                        .padding(bottom = 8.dp)
                )

                // An empty source list takes priority over the search state, so the no-countries
                // message shows whatever the query is.
                if (countries.isEmpty()) {
                    NoCountriesView(
                        modifier = Modifier.weight(1f)
                    )
                } else if (displayedCountries.isEmpty() && (preselectedCountry == null || searchText.isNotEmpty())) {
                    // The empty-search view needs an empty result and no pinned section to show.
                    // For example, with countries = [FR], FR preselected and no query,
                    // displayedCountries is empty but this branch is skipped. CountryList then
                    // shows just the Selected header, FR and the divider.
                    EmptySearchView(
                        modifier = Modifier.weight(1f)
                    )
                } else {
                    // Selection calls onCountrySelected before onDismiss, so the caller has the
                    // new country before the sheet is asked to close.
                    CountryList(
                        countries = displayedCountries,
                        selectedCountry = selectedCountry,
                        preselectedCountry = if (searchText.isEmpty()) preselectedCountry else null,
                        onCountrySelected = { country ->
                            onCountrySelected(country)
                            onDismiss()
                        },
                        modifier = Modifier
                            .weight(1f)
                            .padding(horizontal = 32.dp)
                    )
                }
            }
        }
    )
}

@Composable
private fun ModalHeader(
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The header has a centered drag pill above a row with a round close chip at the start and the
    // title centered across the full width.
    Column(
        modifier = modifier.fillMaxWidth()
    ) {
        // Drag handle
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp, bottom = 4.dp),
            contentAlignment = Alignment.Center
        ) {
            // RoundedCornerShape(50) means 50 percent corners, so this 36 by 5 dp bar becomes a
            // pill.
            Box(
                modifier = Modifier
                    .size(36.dp, 5.dp)
                    .clip(RoundedCornerShape(50))
                    .background(Color(0xFFCFCFCF))
            )
        }

        // Box: [Close X chip at start] [Title centered] [Spacer at end]
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 24.dp)
        ) {
            // The clip comes before clickable, so the touch ripple stays inside the round 32 dp
            // chip.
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
                    imageVector = Icons.Default.Close,
                    contentDescription = stringResource(R.string.common_close),
                    modifier = Modifier.size(16.dp),
                    tint = ThemeManager.pillText
                )
            }
            Text(
                text = stringResource(R.string.document_select_country),
                style = DiditTypography.headline,
                color = ThemeManager.primary,
                modifier = Modifier.align(Alignment.Center)
            )
            // Box children overlap, so the title is centered against the whole row, not between
            // the chip and this spacer.
            Spacer(modifier = Modifier.align(Alignment.CenterEnd).size(32.dp))
        }
    }
}

@Composable
private fun NoCountriesView(modifier: Modifier = Modifier) {
    // The caller's weight modifier fills the height left under the search field, and the message
    // is centered in that space.
    Column(
        modifier = modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text(
            text = stringResource(R.string.document_no_countries),
            style = DiditTypography.body,
            color = ThemeManager.secondary
        )
    }
}

@Composable
private fun EmptySearchView(modifier: Modifier = Modifier) {
    // Laid out like NoCountriesView but with an icon, a title and a hint, all centered in the
    // height left by the caller's weight.
    Column(
        modifier = modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = null,
            modifier = Modifier.size(48.dp),
            tint = ThemeManager.surface1
        )
        Spacer(modifier = Modifier.height(DiditDimensions.spacingMD))
        Text(
            text = stringResource(R.string.country_no_results),
            style = DiditTypography.headline,
            color = ThemeManager.primary
        )
        Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
        Text(
            text = stringResource(R.string.country_try_different_search),
            style = DiditTypography.body,
            color = ThemeManager.secondary
        )
    }
}

@Composable
private fun SearchField(
    text: String,
    onTextChange: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // One shape is used for the clip, background and border, so all three share the radiusPanel
    // corners.
    val shape = RoundedCornerShape(ThemeManager.radiusPanel)

    // The search field is controlled: it shows only the text passed in and reports each edit
    // through onTextChange. Typing does nothing unless the caller writes the value back into its
    // state.
    BasicTextField(
        value = text,
        onValueChange = onTextChange,
        textStyle = TextStyle(color = ThemeManager.pillText).merge(DiditTypography.body),
        modifier = modifier,
        singleLine = true,
        cursorBrush = SolidColor(ThemeManager.panel),
        decorationBox = { innerTextField ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(shape)
                    .background(ThemeManager.surface2, shape)
                    .border(2.dp, ThemeManager.surface2, shape)
                    .padding(horizontal = 4.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Box(
                    modifier = Modifier.size(36.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Default.Search,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = ThemeManager.placeholder
                    )
                }
                Box(modifier = Modifier.weight(1f)) {
                    // The placeholder sits in the same Box under innerTextField and disappears as
                    // soon as any character is typed.
                    if (text.isEmpty()) {
                        Text(
                            text = stringResource(R.string.country_search_placeholder),
                            style = DiditTypography.body,
                            color = ThemeManager.placeholder
                        )
                    }
                    // innerTextField is the real editable text, placed in the weighted Box so it
                    // takes the width between the search icon and the clear button.
                    innerTextField()
                }
                if (text.isNotEmpty()) {
                    // The clear button shows only when there is text. Clearing sends an empty
                    // string through onTextChange, which in the modal restores the full list and
                    // the pinned section.
                    IconButton(
                        onClick = { onTextChange("") },
                        modifier = Modifier
                            .size(24.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Default.Clear,
                            contentDescription = null,
                            modifier = Modifier.size(24.dp),
                            tint = ThemeManager.pillText.copy(alpha = 0.3f)
                        )
                    }
                }
            }
        }
    )
}

@Composable
private fun CountryList(
    countries: List<Country>,
    selectedCountry: Country?,
    preselectedCountry: Country?,
    onCountrySelected: (Country) -> Unit,
    modifier: Modifier = Modifier
) {
    // The list state is kept across recompositions so the scroll position survives updates to the
    // filtered list.
    val listState = rememberLazyListState()
    // Fade bottom edge: hide when the last item is visible
    val isAtBottom by remember {
        // derivedStateOf reads the list layout info and updates isAtBottom only when the true or
        // false result changes, not on every scroll frame.
        derivedStateOf {
            val lastVisibleItem = listState.layoutInfo.visibleItemsInfo.lastOrNull()
            val totalItems = listState.layoutInfo.totalItemsCount
            // totalItemsCount counts the three pinned-section items as well. With 3 pinned items
            // and 7 countries, the fade turns off once index 9 is visible. With no items,
            // lastVisibleItem is null, so the result stays false.
            lastVisibleItem != null && lastVisibleItem.index == totalItems - 1
        }
    }

    Box(modifier = modifier) {
        // The fade is drawn while the list is not at its end and is removed once the last row is
        // on screen.
        LazyColumn(
            modifier = Modifier.fillMaxSize().bottomFadingEdge(fadeHeight = 40f, isVisible = !isAtBottom),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            // The pinned section is three separate lazy items, a header, the country row and a
            // divider, each with a fixed key.
            if (preselectedCountry != null) {
                item(key = "preselected_header") {
                    Text(
                        text = stringResource(R.string.common_selected),
                        style = DiditTypography.smallCaption,
                        color = ThemeManager.secondary,
                        modifier = Modifier.padding(
                            start = 16.dp,
                            end = 12.dp,
                            top = DiditDimensions.spacingSM,
                            bottom = DiditDimensions.spacingXS
                        )
                    )
                }
                // The preselected_ prefix keeps this key apart from the plain code keys below,
                // because lazy list keys must be unique. The row is drawn even if the country is
                // missing from countries.
                item(key = "preselected_${preselectedCountry.code}") {
                    CountryListItem(
                        country = preselectedCountry,
                        onClick = { onCountrySelected(preselectedCountry) }
                    )
                }
                item(key = "preselected_divider") {
                    HorizontalDivider(
                        modifier = Modifier.padding(vertical = DiditDimensions.spacingSM, horizontal = 4.dp),
                        thickness = 1.dp,
                        color = ThemeManager.surface1
                    )
                }
            }

            // Each country's code is its lazy key, so codes must be unique within the list. Keys
            // also keep item identity steady as the filter changes.
            items(
                items = countries,
                key = { it.code }
            ) { country ->
                CountryListItem(
                    country = country,
                    onClick = { onCountrySelected(country) }
                )
            }
        }
    }
}

@Composable
internal fun CountryListItem(
    country: Country,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val shape = RoundedCornerShape(8.dp)
    // Tapping a row only calls onClick. Closing the sheet is left to the callback that CountryList
    // passes down.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            // No selection background: preselected country is shown in its own section
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(9.dp)
    ) {
        // Flag
        RemoteFlagView(
            countryCode = country.alpha2Code.lowercase(),
            size = 20.dp
        )

        // Country name
        Text(
            text = country.name,
            style = DiditTypography.body,
            color = ThemeManager.secondary,
            modifier = Modifier.weight(1f)
        )
    }
}

/**
 * Wraps content with a bottom fade mask (black top -> transparent bottom).
 * [fadeHeight] is given in pixels.
 * When isVisible is false (e.g. scrolled to end), no fade is drawn.
 */
private fun Modifier.bottomFadingEdge(
    fadeHeight: Float,
    isVisible: Boolean
): Modifier = this
    .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
    .drawWithContent {
        // The list is drawn first so that the gradient drawn next acts as a mask on it instead of
        // a layer painted over it.
        drawContent()
        if (isVisible) {
            // DstIn keeps the drawn content only as far as the gradient is opaque. The offscreen
            // layer limits the mask to this content. For a height of 800 px and fadeHeight 40, the
            // opaque stop is 1 - 40/800 = 0.95, so only the bottom 40 px fade out.
            drawRect(
                brush = Brush.verticalGradient(
                    0f to Color.Black,
                    (1f - fadeHeight / size.height) to Color.Black,
                    1f to Color.Transparent
                ),
                blendMode = BlendMode.DstIn
            )
        }
    }
