/*
 * Renders a single-choice questionnaire question as a tappable pill that expands into a scrollable
 * list of choices, with an optional free-text field below. The caller owns the selected value and
 * the extra text and receives every change through the two callbacks, while only the open/closed
 * flag lives inside the composable. Tapping the pill toggles the list, and tapping a choice
 * reports its value and closes the list. While the list is open, the pill's lower corners square
 * off so that the pill and the list read as one outline.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.models.session.QuestionnaireChoice
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * selectedValue is matched against each choice's value, not its label, so a value that matches no
 * choice (including an empty string) leaves the pill showing placeholder text. Changing the choice
 * does not clear additionalText here; it is only hidden.
 */
@Composable
fun QuestionnaireDropdown(
    question: QuestionnaireQuestion,
    selectedValue: String,
    additionalText: String,
    onValueChange: (String) -> Unit,
    onAdditionalTextChange: (String) -> Unit
) {
    // Held with remember rather than rememberSaveable, so the list collapses again after a
    // configuration change recreates the composition.
    var showOptions by remember { mutableStateOf(false) }

    // Chevron rotation (animate only, no alpha fade)
    val chevronRotation by animateFloatAsState(
        targetValue = if (showOptions) 180f else 0f,
        animationSpec = tween(durationMillis = 200),
        label = "chevron"
    )

    // Selected choice label
    val selectedLabel = question.choices?.firstOrNull { it.value == selectedValue }?.label

    Column(modifier = Modifier.fillMaxWidth()) {
        // ── Pill selector ──
        val pillShape = RoundedCornerShape(
            topStart = ThemeManager.radiusButton,
            topEnd = ThemeManager.radiusButton,
            bottomEnd = if (showOptions) 0.dp else ThemeManager.radiusButton,
            bottomStart = if (showOptions) 0.dp else ThemeManager.radiusButton
        )

        // clip comes before clickable so the touch ripple follows the pill's shape, including the
        // squared bottom edge while the list is open.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clip(pillShape)
                .clickable { showOptions = !showOptions },
            color = ThemeManager.surface2,
            shape = pillShape
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = DiditDimensions.spacingMD, vertical = DiditDimensions.spacingLG),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Falls back in order: the matching choice's label, then the question's own
                // placeholder, then the bundled string. For example, with choices "a" and "b" and
                // selectedValue "b", b's label shows; with selectedValue "" and no question
                // placeholder, the resource string shows.
                Text(
                    text = selectedLabel
                        ?: question.placeholder
                        ?: stringResource(R.string.questionnaire_placeholder_dropdown),
                    modifier = Modifier.weight(1f),
                    style = DiditTypography.body,
                    color = ThemeManager.pillText
                )
                // Purely decorative, so it has no content description; it turns from 0 to 180
                // degrees over 200 ms to point up while the list is open.
                Icon(
                    imageVector = Icons.Filled.KeyboardArrowDown,
                    contentDescription = null,
                    modifier = Modifier
                        .size(20.dp)
                        .rotate(chevronRotation),
                    tint = ThemeManager.pillText
                )
            }
        }

        // ── Expanded options ──
        AnimatedVisibility(
            visible = showOptions,
            enter = expandVertically(animationSpec = tween(200)),
            exit = shrinkVertically(animationSpec = tween(200))
        ) {
            // The flat top edge meets the pill's squared-off bottom, so together they form one
            // rounded rectangle.
            val dropdownShape = RoundedCornerShape(
                topStart = 0.dp,
                topEnd = 0.dp,
                bottomEnd = ThemeManager.radiusButton,
                bottomStart = ThemeManager.radiusButton
            )
            // Modifier order matters: shadow and clip come before background so the fill is
            // clipped to the shape, and heightIn comes before verticalScroll so the list is capped
            // at 200 dp and scrolls inside. The scroll state is remembered within the animated
            // content, which leaves composition once hidden, so each reopening starts at the top.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .shadow(elevation = 4.dp, shape = dropdownShape)
                    .clip(dropdownShape)
                    .background(ThemeManager.surface2)
                    .heightIn(max = 200.dp)
                    .verticalScroll(rememberScrollState())
            ) {
            Column {
                // When choices is null the list is empty, but the pill still toggles open and
                // closed.
                question.choices?.forEachIndexed { index, choice ->
                    val isChoiceSelected = choice.value == selectedValue
                    // Clicking reports the value first and then closes the list; clicking the
                    // already selected row still calls onValueChange with the same value. The
                    // selected row is marked with a 6% tint of the pill text color.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(
                                if (isChoiceSelected) ThemeManager.run { ThemeManager.pillText.copy(alpha = 0.06f) }
                                else androidx.compose.ui.graphics.Color.Transparent
                            )
                            .clickable { onValueChange(choice.value); showOptions = false }
                            .padding(horizontal = DiditDimensions.spacingLG, vertical = DiditDimensions.spacingMD),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = choice.label,
                            modifier = Modifier.weight(1f),
                            style = DiditTypography.body,
                            color = ThemeManager.pillText
                        )
                        // The check mark appears only on the row whose value equals selectedValue.
                        if (isChoiceSelected) {
                            Icon(
                                imageVector = Icons.Filled.Check,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = ThemeManager.pillText
                            )
                        }
                    }

                    // Dividers go only between rows: with three choices, rows 0 and 1 get one and
                    // row 2 does not.
                    if (index < (question.choices?.size ?: 0) - 1) {
                        HorizontalDivider(
                            color = ThemeManager.surface2.run { copy(alpha = 0.5f) }
                        )
                    }
                }
            }
            }
        }

        // ── Text input when an option requires it ──
        val currentChoice = question.choices?.firstOrNull { it.value == selectedValue }
        // Both checks are needed: the selected choice must ask for text, and a choice whose value
        // is an empty string never shows the field, even if it asks for text.
        if (currentChoice?.requiresTextInput == true && selectedValue.isNotEmpty()) {
            Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
            val textFieldShape = RoundedCornerShape(ThemeManager.radiusButton)
            // The indicator colors match the container color, so the usual underline is not
            // visible in either focus state, and singleLine keeps the answer on one row.
            TextField(
                value = additionalText,
                onValueChange = onAdditionalTextChange,
                modifier = Modifier.fillMaxWidth(),
                textStyle = DiditTypography.body.copy(color = ThemeManager.pillText),
                placeholder = {
                    Text(
                        text = stringResource(R.string.questionnaire_additional_text_placeholder),
                        style = DiditTypography.body,
                        color = ThemeManager.placeholder
                    )
                },
                singleLine = true,
                shape = textFieldShape,
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = ThemeManager.surface2,
                    unfocusedContainerColor = ThemeManager.surface2,
                    cursorColor = ThemeManager.pillText,
                    focusedIndicatorColor = ThemeManager.surface2,
                    unfocusedIndicatorColor = ThemeManager.surface2
                )
            )
        }
    }
}
