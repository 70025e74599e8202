/*
 * Renders a questionnaire country picker: a trigger row shows the chosen country's flag and name,
 * or a placeholder, and opens a bottom sheet listing every ISO country sorted by display name. The
 * caller owns the selected code, where an empty string means nothing is chosen, and hears of a new
 * choice only through onCountryChange, after which the sheet closes. The sheet keeps its own
 * search text, filters the list by name or code, and shows the current selection as a header above
 * the list while the search is empty. The list fades its bottom edge until the last row is fully
 * in view. The styles and theme-based shapes at the end are shared by these pieces.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.util.Locale

import me.didit.sdk.R
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.ui.components.RemoteFlagView
import me.didit.sdk.ui.components.SdkBottomSheet
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Stateless about the selection: it shows whatever selectedCountryCode the caller passes and only
 * keeps local state for whether the sheet is open.
 */
@Composable
fun QuestionnaireCountrySelect(
    question: QuestionnaireQuestion,
    selectedCountryCode: String,
    onCountryChange: (String) -> Unit
) {
    // Set to true by the trigger and back to false by dismiss, the close button or a pick, so
    // every way out of the sheet clears it.
    var showSheet by remember { mutableStateOf(false) }
    // Null when no code is set, so the label falls back to question.placeholder and then to the
    // string resource; for example, an empty code with a null placeholder shows the default
    // country prompt.
    val selectedName = if (selectedCountryCode.isNotEmpty()) CountryUtils.getCountryName(selectedCountryCode) else null

    // Trigger button: opens the country sheet.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(getTriggerButtonRadius())
            .background(ThemeManager.surface2)
            .clickable { showSheet = true }
            .padding(start = 16.dp, top = 8.dp, end = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // With no code the flag is skipped and the label starts at the left edge of the row.
            if (selectedCountryCode.isNotEmpty()) {
                RemoteFlagView(selectedCountryCode, 20.dp)
            }
            // weight(1f, fill = false) lets a long name shrink and end in an ellipsis without
            // stretching a short name away from its flag.
            Text(
                text = selectedName ?: question.placeholder ?: stringResource(R.string.questionnaire_placeholder_country),
                modifier = Modifier.weight(1f, fill = false),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = getTriggerLabelStyle()
            )
        }
        // Keeps at least 16dp between the label and the arrow, however long the name is.
        Spacer(modifier = Modifier.width(16.dp))
        Icon(
            imageVector = Icons.Filled.KeyboardArrowDown,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = ThemeManager.pillText
        )
    }

    // The sheet content is composed only while this flag is true, so its remembered search text is
    // dropped on close and each reopen starts with an empty search.
    if (showSheet) {
        // A pick reports the code before closing, while dismissing closes without calling
        // onCountryChange, so the caller's value changes only on a real choice.
        SdkBottomSheet(
            onDismissRequest = { showSheet = false },
            containerColor = ThemeManager.background,
            content = {
                CountrySheet(
                    selectedCountryCode = selectedCountryCode,
                    onDismiss = { showSheet = false },
                    onCountrySelected = { code ->
                        onCountryChange(code)
                        showSheet = false
                    }
                )
            }
        )
    }
}

/**
 * Sheet content: grabber, header with close button and title, search field and
 * the country list. Search is case-insensitive on both name and ISO code.
 *
 * While the search is empty, the pre-selected country (`selectedCountryCode`) is
 * shown as a header above the list and left out of the list itself.
 */
@Composable
private fun ColumnScope.CountrySheet(
    selectedCountryCode: String,
    onDismiss: () -> Unit,
    onCountrySelected: (String) -> Unit
) {
    // Local to the sheet, so typing never reaches the caller.
    var searchText by remember { mutableStateOf("") }

    // Built once while the sheet stays composed: each ISO code paired with its display name from
    // CountryUtils, ordered by that name rather than by code.
    val allCountries = remember {
        Locale.getISOCountries()
            .map { code -> code to CountryUtils.getCountryName(code) }
            .sortedBy { it.second }
    }

    // Recomputed only when the search text changes. Matching is a case-insensitive substring test
    // on name or code, so "de" matches code "DE" and any name containing "de"; an empty search
    // returns the full list unchanged.
    val filtered = remember(searchText, allCountries) {
        if (searchText.isEmpty()) {
            allCountries
        } else {
            allCountries.filter { (code, name) ->
                name.contains(searchText, ignoreCase = true) || code.contains(searchText, ignoreCase = true)
            }
        }
    }

    // The header needs both a selection and an empty search; once the user types, the header
    // disappears and the selected country shows up again at its sorted place among the matches.
    val showPreselected = selectedCountryCode.isNotEmpty() && searchText.isEmpty()
    // Removes the selected code from the rows while the header is shown, so it is never listed
    // twice; a code that is not among the ISO codes removes nothing.
    val visibleCountries = remember(filtered, showPreselected, selectedCountryCode) {
        if (showPreselected) filtered.filter { it.first != selectedCountryCode } else filtered
    }

    // Grabber.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp, bottom = 4.dp),
        contentAlignment = Alignment.Center
    ) {
        Box(
            modifier = Modifier
                .width(36.dp)
                .height(5.dp)
                .clip(CircleShape)
                .background(getGrabberColor())
        )
    }

    // Header: close button on the left, centered title.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 24.dp)
    ) {
        Box(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .size(32.dp)
                .clip(CircleShape)
                .background(ThemeManager.surface2)
                .clickable(onClick = onDismiss),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = stringResource(R.string.common_close),
                modifier = Modifier.size(16.dp),
                tint = ThemeManager.pillText
            )
        }
        Text(
            text = stringResource(R.string.questionnaire_country_select_title),
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.Center),
            color = ThemeManager.primary,
            textAlign = TextAlign.Center,
            style = SheetTitleStyle
        )
    }

    // weight(1f) comes from the ColumnScope receiver of CountrySheet; it gives this column the
    // height left under the header, so the list inside scrolls instead of growing the sheet.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .weight(1f)
            .padding(bottom = 12.dp)
    ) {
        SearchField(
            value = searchText,
            onValueChange = { searchText = it }
        )

        Spacer(modifier = Modifier.height(8.dp))

        // Tested on filtered, not visibleCountries: with an empty search filtered is the whole
        // list, so the no-results text appears only when the typed search matches nothing.
        if (filtered.isEmpty()) {
            EmptyResults(modifier = Modifier.weight(1f))
        } else {
            CountryListBox(
                modifier = Modifier.weight(1f),
                showPreselected = showPreselected,
                preselectedCode = selectedCountryCode,
                rows = visibleCountries,
                onCountrySelected = onCountrySelected
            )
        }
    }
}

/**
 * Scrollable country list with an optional "current location" header as its
 * first item. A fade overlay covers the bottom edge until the last item is
 * fully visible.
 */
@Composable
private fun CountryListBox(
    modifier: Modifier = Modifier,
    showPreselected: Boolean,
    preselectedCode: String,
    rows: List<Pair<String, String>>,
    onCountrySelected: (String) -> Unit
) {
    Box(modifier = modifier.fillMaxWidth()) {
        // Shared by the LazyColumn, which updates it while scrolling, and by isAtBottom, which
        // reads its layout info.
        val listState = rememberLazyListState()
        // True once the last item is laid out and ends inside the viewport.
        val isAtBottom by remember {
            // derivedStateOf recomposes readers only when the boolean flips, not on every scroll
            // frame. Example: 250 items with index 249 visible at offset 600, size 44 and viewport
            // end 650 gives 644 <= 650, so it is true and the fade hides.
            derivedStateOf {
                val layoutInfo = listState.layoutInfo
                val lastVisible = layoutInfo.visibleItemsInfo.lastOrNull()
                val total = layoutInfo.totalItemsCount
                // A layout with no visible item or zero items counts as not at the bottom, so the
                // fade stays shown.
                lastVisible != null && total != 0 &&
                    lastVisible.index >= total - 1 &&
                    lastVisible.offset + lastVisible.size <= layoutInfo.viewportEndOffset
            }
        }
        LazyColumn(
            state = listState,
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 32.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // Pre-selected country shown above the list, followed by a divider.
            if (showPreselected) {
                // The header key has no "c-" prefix, so it cannot clash with a row key even though
                // it shows one of the same countries.
                item(key = "preselected_header") {
                    Column(modifier = Modifier.fillMaxWidth()) {
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            // Uppercased with the device's default locale, so casing rules follow
                            // the user's language.
                            Text(
                                text = stringResource(R.string.questionnaire_country_current_location)
                                    .uppercase(Locale.getDefault()),
                                color = ThemeManager.surface1,
                                style = CurrentLocationLabelStyle
                            )
                            // The header looks up the name again through CountryUtils rather than
                            // searching the rows, since its country has been removed from them.
                            CountryRow(
                                alpha2 = preselectedCode,
                                name = CountryUtils.getCountryName(preselectedCode),
                                onClick = { onCountrySelected(preselectedCode) }
                            )
                        }
                        Spacer(modifier = Modifier.height(4.dp))
                        HorizontalDivider(
                            thickness = 1.5.dp,
                            color = ThemeManager.surface1.copy(alpha = 0.2f)
                        )
                    }
                }
            }
            // LazyColumn keys must be unique; "c-" plus the ISO code is unique because
            // getISOCountries gives each code once.
            items(rows, key = { "c-${it.first}" }) { (alpha2, name) ->
                CountryRow(
                    alpha2 = alpha2,
                    name = name,
                    onClick = { onCountrySelected(alpha2) }
                )
            }
        }

        // Bottom fade gradient, hidden once the end of the list is reached.
        if (!isAtBottom) {
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(40.dp)
                    .background(
                        brush = Brush.verticalGradient(
                            listOf(
                                ThemeManager.background.copy(alpha = 0f),
                                ThemeManager.background
                            )
                        )
                    )
            )
        }
    }
}

/**
 * Flag plus country name; the whole row is clickable.
 */
@Composable
private fun CountryRow(alpha2: String, name: String, onClick: () -> Unit) {
    // clip comes before clickable so the ripple keeps the rounded shape, and padding comes after
    // so the vertical padding is part of the touch area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(getPanelInnerRadius())
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RemoteFlagView(alpha2, 20.dp)
        // Takes the rest of the row after the 20dp flag and 9dp gap and cuts long names to one
        // line.
        Text(
            text = name,
            modifier = Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = CountryRowTextStyle.copy(color = ThemeManager.secondary)
        )
    }
}

/**
 * Empty-search-results text block: medium weight, `16sp`, `24sp` line.
 */
@Composable
private fun EmptyResults(modifier: Modifier = Modifier) {
    // The caller's weight modifier gives this column the free height, and Arrangement.Center
    // places the message in its middle.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = stringResource(R.string.questionnaire_no_results),
            color = ThemeManager.surface1,
            style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Medium, lineHeight = 24.sp)
        )
    }
}

/**
 * Search field: rounded pill with a search icon; the placeholder shows while
 * the value is empty.
 */
@Composable
private fun SearchField(value: String, onValueChange: (String) -> Unit) {
    // One shape is used for clip, background and border so all three follow the same rounded
    // corners.
    val shape = getPanelInnerRadius()
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 32.dp)
            .clip(shape)
            .background(ThemeManager.surface2, shape)
            .border(width = 2.dp, color = ThemeManager.surface2, shape = shape)
            .padding(4.dp)
    ) {
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .size(36.dp)
        ) {
            Icon(
                imageVector = Icons.Filled.Search,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = ThemeManager.surface1
            )
        }
        Spacer(modifier = Modifier.width(4.dp))
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            singleLine = true,
            textStyle = CountryRowTextStyle.copy(color = ThemeManager.pillText),
            cursorBrush = SolidColor(ThemeManager.button1),
            modifier = Modifier.weight(1f),
            decorationBox = { innerTextField ->
                Box {
                    // Tied to the value passed in, so the placeholder disappears as soon as the
                    // first character arrives from onValueChange.
                    if (value.isEmpty()) {
                        Text(
                            text = stringResource(R.string.questionnaire_country_search),
                            style = CountryRowTextStyle.copy(color = ThemeManager.placeholder)
                        )
                    }
                    innerTextField()
                }
            }
        )
    }
}

/**
 * Shared by the country rows and the search field so typed text matches the list; each use adds
 * its colour through copy.
 */
private val CountryRowTextStyle = TextStyle(
    fontSize = 14.sp,
    fontWeight = FontWeight.Normal,
    lineHeight = 20.sp
)

/**
 * Used only by the sheet title; the negative letter spacing tightens the bold 16sp text.
 */
private val SheetTitleStyle = TextStyle(
    fontSize = 16.sp,
    fontWeight = FontWeight.Bold,
    letterSpacing = (-0.4).sp,
    lineHeight = 24.sp
)

/**
 * Internal, so other files in this module can use the same small label style.
 */
internal val CurrentLocationLabelStyle = TextStyle(
    fontSize = 9.sp,
    fontWeight = FontWeight.Medium,
    letterSpacing = 0.18.sp,
    lineHeight = 11.sp
)

/**
 * Built from ThemeManager.radiusButton, as getPanelInnerRadius is, so the trigger, search pill and
 * row ripples share one corner radius.
 */
@Composable
private fun getTriggerButtonRadius() = RoundedCornerShape(ThemeManager.radiusButton)

@Composable
private fun getTriggerLabelStyle() = DiditTypography.body.copy(color = ThemeManager.pillText)

@Composable
private fun getPanelInnerRadius() = RoundedCornerShape(ThemeManager.radiusButton)

/**
 * The grabber uses the same surface1 theme colour as the secondary labels in the sheet.
 */
@Composable
private fun getGrabberColor() = ThemeManager.surface1
