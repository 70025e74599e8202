/*
 * Implements a full-height bottom sheet for picking a US state, along with the button that opens
 * it and shows the current choice. The search text lives in UsStateSelectionModal. Each change
 * re-runs searchUsStates, and the result feeds either StateList or EmptySearchView. Selection runs
 * upward: tapping a row calls the caller's onStateSelected and then onDismiss. The modal does not
 * keep the selected code itself; the caller passes it in and must update it. StateList adds a
 * bottom fade that disappears once the last row is visible.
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
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Search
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.features.kyb.UsState
import me.didit.sdk.features.kyb.searchUsStates
import me.didit.sdk.features.kyb.usStateName
import me.didit.sdk.ui.components.SdkBottomSheet
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager
import java.util.Locale

/**
 * Renders the modal as a header, a search field and either a results list or an empty state,
 * stacked in a column. The column's bottom padding follows the keyboard, so the list shrinks when
 * the keyboard is open.
 */
@Composable
fun UsStateSelectionModal(selectedStateCode: String, onStateSelected: (UsState) -> Unit, onDismiss: () -> Unit) {
    // Holds the query only while the modal is in composition, so reopening the sheet starts with
    // an empty search.
    var searchText by remember { mutableStateOf("") }
    // Keyed on searchText, so the filtered list is rebuilt whenever the query changes and reused
    // across other recompositions.
    val displayedStates by remember(searchText) { derivedStateOf { searchUsStates(searchText) } }

    // The fraction of 1f makes the sheet take the full available height.
    SdkBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = ThemeManager.background,
        fillMaxHeightFraction = 1f,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .imePadding(),
        ) {
            ModalHeader(onDismiss = onDismiss)
            SearchField(
                text = searchText,
                onTextChange = { searchText = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 32.dp)
                    .padding(bottom = 8.dp)
            )
            // An empty search result swaps the list for the empty view, which gets the same weight
            // and so fills the remaining space below the search field.
            if (displayedStates.isEmpty()) {
                EmptySearchView(modifier = Modifier.weight(1f))
            } else {
                // Each tap first reports the state to the caller and then closes the sheet, so the
                // caller sees the choice before dismissal runs.
                StateList(
                    states = displayedStates,
                    selectedStateCode = selectedStateCode,
                    onStateSelected = { state ->
                        onStateSelected(state)
                        onDismiss()
                    },
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 32.dp)
                )
            }
        }
    }
}

/**
 * Shows the chosen state in a pill-shaped row and forwards taps to onClick. When disabled, it
 * ignores clicks and hides the arrow.
 */
@Composable
fun UsStateSelectorButton(selectedStateCode: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    // A blank code yields null, which shows the placeholder label. Otherwise the code is looked up
    // by name, and an unknown code such as "ZZ" is shown as the raw "ZZ".
    val selectedName = if (selectedStateCode.isBlank()) null else usStateName(selectedStateCode) ?: selectedStateCode

    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(ThemeManager.radiusButton))
            .background(ThemeManager.surface2)
            .clickable(enabled = enabled) { onClick() }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Placeholder and chosen name use different colors, so an empty selection reads as a
        // prompt. The text is limited to one ellipsized line so the arrow keeps its space.
        Text(
            text = selectedName ?: stringResource(R.string.kyb_field_region),
            color = if (selectedName != null) ThemeManager.pillText else ThemeManager.secondary,
            style = DiditTypography.body.copy(fontWeight = FontWeight.Medium),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            modifier = Modifier.weight(1f),
        )
        // The arrow only appears when the button can be clicked.
        if (enabled) {
            Icon(
                imageVector = Icons.Default.KeyboardArrowDown,
                contentDescription = null,
                tint = ThemeManager.pillText,
                modifier = Modifier
                    .padding(start = 12.dp)
                    .size(20.dp),
            )
        }
    }
}

/**
 * Stacks a drag handle above a title row that has a circular close button at its start.
 */
@Composable
private fun ModalHeader(onDismiss: () -> Unit, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.fillMaxWidth(),
    ) {
        // Drag handle
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp, bottom = 4.dp),
            contentAlignment = Alignment.Center,
        ) {
            // A fixed 36 by 5 dp pill. The 50 percent corner radius makes it fully rounded.
            Box(
                modifier = Modifier
                    .size(width = 36.dp, height = 5.dp)
                    .clip(RoundedCornerShape(50))
                    .background(Color(0xFFCFCFCF)),
            )
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 24.dp),
        ) {
            // The close button is aligned to the start and calls the same onDismiss as the sheet's
            // own dismiss request.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .size(32.dp)
                    .clip(RoundedCornerShape(50))
                    .background(ThemeManager.surface2)
                    .clickable { onDismiss() },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = stringResource(R.string.common_close),
                    tint = ThemeManager.pillText,
                    modifier = Modifier.size(16.dp),
                )
            }
            Text(
                text = stringResource(R.string.kyb_field_region),
                style = DiditTypography.headline,
                color = ThemeManager.primary,
                modifier = Modifier.align(Alignment.Center),
            )
            // Balances the close button so the title stays centered
            Spacer(
                Modifier
                    .align(Alignment.CenterEnd)
                    .size(32.dp)
            )
        }
    }
}

/**
 * Builds a search input from BasicTextField with a custom decoration: a search icon, a placeholder
 * over the input, and a clear button.
 */
@Composable
private fun SearchField(text: String, onTextChange: (String) -> Unit, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(ThemeManager.radiusPanel)
    BasicTextField(
        value = text,
        onValueChange = onTextChange,
        modifier = modifier,
        textStyle = TextStyle(color = ThemeManager.pillText).merge(DiditTypography.body),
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
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier.size(36.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Default.Search,
                        contentDescription = null,
                        tint = ThemeManager.placeholder,
                        modifier = Modifier.size(20.dp),
                    )
                }
                Box(
                    modifier = Modifier.weight(1f),
                ) {
                    // The placeholder is drawn only while the query is empty. It shares the Box
                    // with the input so both sit at the same position.
                    if (text.isEmpty()) {
                        Text(
                            text = stringResource(R.string.country_search_placeholder),
                            color = ThemeManager.placeholder,
                            style = DiditTypography.body,
                        )
                    }
                    // Called after the placeholder, so the editable text is drawn on top of it.
                    innerTextField()
                }
                if (text.isNotEmpty()) {
                    // Clearing goes through onTextChange with an empty string, which resets the
                    // parent's query and restores the full list.
                    IconButton(onClick = { onTextChange("") }, modifier = Modifier.size(24.dp)) {
                        Icon(imageVector = Icons.Default.Close, contentDescription = null)
                    }
                }
            }
        },
    )
}

/**
 * Shows the filtered states in a lazy list and fades the bottom edge until the user has scrolled
 * to the end.
 */
@Composable
private fun StateList(states: List<UsState>, selectedStateCode: String, onStateSelected: (UsState) -> Unit, modifier: Modifier = Modifier) {
    val listState = rememberLazyListState()
    // True once the last item of the list is visible
    val isAtBottom by remember {
        // Reads layout info inside derivedStateOf, so isAtBottom only changes when the result
        // flips rather than on every scroll frame.
        derivedStateOf {
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()
            val total = listState.layoutInfo.totalItemsCount
            // With 10 items, the flag becomes true once the last visible index is 9. With no
            // visible items it stays false.
            last != null && last.index == total - 1
        }
    }

    Box(modifier = modifier) {
        // The fade is turned off at the bottom, so the final row is not dimmed.
        LazyColumn(
            state = listState,
            modifier = Modifier
                .fillMaxSize()
                .bottomFadingEdge(fadeHeight = 40f, isVisible = !isAtBottom),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Rows are keyed by state code, so codes must be unique within the list. The selected
            // code is uppercased with Locale.ROOT before comparison, so "ny" matches a row coded
            // "NY" whatever the device locale is.
            items(
                items = states,
                key = { it.code },
            ) { state ->
                val isSelected = state.code == selectedStateCode.uppercase(Locale.ROOT)
                StateListItem(
                    state = state,
                    isSelected = isSelected,
                    onClick = { onStateSelected(state) },
                )
            }
        }
    }
}

/**
 * Draws one row with the state name filling the width and its code at the end. The name is bold
 * only for the selected state.
 */
@Composable
private fun StateListItem(state: UsState, isSelected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = state.name,
            style = DiditTypography.body,
            color = ThemeManager.secondary,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
            modifier = Modifier.weight(1f),
        )
        // The code is drawn smaller and in a muted color, next to the name.
        Text(text = state.code, style = DiditTypography.smallCaption, color = ThemeManager.surface1)
    }
}

/**
 * Shown instead of the list when the search matches no states: an icon, a title and a hint,
 * centered in the space it is given.
 */
@Composable
private fun EmptySearchView(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = null,
            tint = ThemeManager.surface1,
            modifier = Modifier.size(48.dp),
        )
        Spacer(Modifier.height(DiditDimensions.spacingMD))
        Text(
            text = stringResource(R.string.country_no_results),
            color = ThemeManager.primary,
            style = DiditTypography.headline,
        )
        Spacer(Modifier.height(DiditDimensions.spacingSM))
        Text(
            text = stringResource(R.string.country_try_different_search),
            color = ThemeManager.secondary,
            style = DiditTypography.body,
        )
    }
}

// Fades out the bottom edge of the content by masking it with a vertical gradient
private fun Modifier.bottomFadingEdge(fadeHeight: Float, isVisible: Boolean): Modifier =
    graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen).drawWithContent {
        // The content is drawn first, because the gradient below acts as a mask over pixels that
        // are already drawn.
        drawContent()
        // When the fade is off, the content is left untouched, with no mask.
        if (isVisible) {
            // fadeHeight is in pixels and is converted to a fraction of the height. With a height
            // of 800 and a fadeHeight of 40, the opaque part ends at 0.95, and the last 40 pixels
            // fade to transparent.
            val stops = listOf(
                0f to Color.Black,
                1f - (fadeHeight / size.height) to Color.Black,
                1f to Color.Transparent,
            )
            // DstIn keeps the drawn content only where the gradient is opaque. The offscreen
            // compositing set above limits this masking to this layer instead of what lies behind
            // it.
            drawRect(
                brush = Brush.verticalGradient(*stops.toTypedArray()),
                blendMode = BlendMode.DstIn,
            )
        }
    }
