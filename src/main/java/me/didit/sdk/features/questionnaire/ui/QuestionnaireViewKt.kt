/*
 * Shows one section of a questionnaire whose state lives in a QuestionnaireCoordinator: the view
 * collects the coordinator's flows, derives the visible questions and section flags, and lays out
 * a header, a scrolling list of questions, an optional error banner and back/next buttons. Every
 * user action goes back to the coordinator through goBack, goNext or dismissError, and the
 * coordinator answers by emitting new flow values that recompose the screen. After a failed
 * validation the coordinator sets scrollTargetFieldId and changes validationNonce. The view
 * records each question's vertical offset during layout and scrolls to the field that failed.
 * SectionHeader and ErrorBanner are private pieces used only by this screen.
 */
package me.didit.sdk.features.questionnaire.ui

import androidx.compose.foundation.background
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import kotlinx.coroutines.delay
import me.didit.sdk.R
import me.didit.sdk.features.questionnaire.QuestionnaireCoordinator
import me.didit.sdk.features.questionnaire.components.QuestionView
import me.didit.sdk.ui.components.ButtonSeparator
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.components.SecondaryButton
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Screen entry point; currentFeatureIndex is zero-based, so index 0 of 3 features shows as step 1
 * of 3 in the header.
 */
@Composable
fun QuestionnaireView(
    coordinator: QuestionnaireCoordinator,
    totalFeatures: Int,
    currentFeatureIndex: Int,
    onClose: (() -> Unit)? = null,
    onBack: (() -> Unit)?,
) {
    val context = LocalContext.current
    // Each collectAsState subscribes to one coordinator flow, and an emission from any of them
    // recomposes the whole screen.
    val questionnaire by coordinator.questionnaire.collectAsState()
    val currentSectionIndex by coordinator.currentSectionIndex.collectAsState()
    val isSubmitting by coordinator.isSubmitting.collectAsState()
    val errorMessage by coordinator.errorMessage.collectAsState()
    val answers by coordinator.answers.collectAsState()
    val fieldErrors by coordinator.fieldErrors.collectAsState()
    val scrollTargetFieldId by coordinator.scrollTargetFieldId.collectAsState()
    val validationNonce by coordinator.validationNonce.collectAsState()

    // derivedStateOf reads plain coordinator properties, so the remember keys recreate it whenever
    // the questionnaire, answers or section index change; an answer that reveals a conditional
    // question changes answers and so rebuilds this list.
    val visibleQuestions by remember(questionnaire, answers, currentSectionIndex) {
        derivedStateOf { coordinator.visibleQuestions }
    }
    val currentSection by remember(questionnaire, currentSectionIndex, answers) {
        derivedStateOf { coordinator.currentSection }
    }
    val isFirstSection by remember(questionnaire, currentSectionIndex, answers) {
        derivedStateOf { coordinator.isFirstSection }
    }
    val isLastSection by remember(questionnaire, currentSectionIndex, answers) {
        derivedStateOf { coordinator.isLastSection }
    }

    // This single scroll state is shared by the scrolling Column, the validation scroll effect and
    // the bottom fade condition.
    val scrollState = rememberScrollState()
    // Track each question's y position by uuid so the scroll target follows the actual
    // field that failed (handles multi-question sections). fieldPositions lives across
    // goNext calls; scrollTargetFieldId is the signal.
    val fieldPositions = remember { mutableMapOf<String, Int>() }

    // The effect is keyed on the nonce rather than the target id, so it runs again even when the
    // same field fails twice in a row; a nonce of 0 means no validation has happened yet.
    LaunchedEffect(validationNonce) {
        if (validationNonce == 0) return@LaunchedEffect
        val target = scrollTargetFieldId ?: return@LaunchedEffect
        // The short wait gives newly shown error text a chance to be laid out, so
        // onGloballyPositioned can refresh the offsets before they are read.
        delay(50)
        // A target that has never been laid out has no recorded offset, and then no scroll
        // happens.
        val y = fieldPositions[target] ?: return@LaunchedEffect
        // Scrolls to 40 px above the field so its label stays in view; a field at y = 300 scrolls
        // to 260, and one at y = 20 is clamped to 0.
        scrollState.animateScrollTo(maxOf(0, y - 40))
    }
    val keyboardController = LocalSoftwareKeyboardController.current

    // imePadding shrinks the screen while the soft keyboard is open, and a tap on the container
    // hides the keyboard.
    ScreenContainer(
        modifier = Modifier
            .imePadding()
            .pointerInput(Unit) {
                detectTapGestures(onTap = {
                    keyboardController?.hide()
                })
            },
        content = {
            FeatureStepsHeader(
                currentStep = currentFeatureIndex + 1,
                totalSteps = totalFeatures,
                onBack = if (!isFirstSection) { { coordinator.goBack() } } else null,
                onClose = onClose
            )

            Box(modifier = Modifier.weight(1f)) {
                // The 60.dp bottom padding matches the fade overlay height, so the last question
                // can scroll clear of the gradient.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(scrollState)
                        .padding(horizontal = DiditDimensions.spacingLG)
                        .padding(top = DiditDimensions.spacingMD, bottom = 60.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // An empty section title falls back to the questionnaire title; if both are
                    // missing the empty string makes SectionHeader skip the title.
                    SectionHeader(
                        title = currentSection?.title?.ifEmpty { null } ?: questionnaire?.title ?: "",
                        description = currentSection?.description
                    )
                    Spacer(Modifier.height(DiditDimensions.spacingLG))

                    // Offsets are keyed by question uuid and measured relative to the scrolling
                    // Column, the same coordinates that scrollState uses, so a section with
                    // several questions scrolls to the exact field that failed.
                    visibleQuestions.forEach { question ->
                        Column(
                            modifier = Modifier.onGloballyPositioned { coords ->
                                fieldPositions[question.uuid] = coords.positionInParent().y.toInt()
                            },
                        ) {
                            QuestionView(
                                question = question,
                                coordinator = coordinator,
                                errorMessage = fieldErrors[question.uuid],
                            )
                        }
                    }
                }

                // Fade hint at the bottom while more content can be scrolled
                if (scrollState.value < scrollState.maxValue - 60) {
                    // The overlay is drawn only while more than 60 px of content remain below the
                    // viewport. It fades from a nearly transparent to a solid background colour as
                    // a hint that more content can be scrolled.
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth()
                            .height(60.dp)
                            .background(
                                Brush.verticalGradient(
                                    listOf(
                                        ThemeManager.background.copy(alpha = 0.1f),
                                        ThemeManager.background
                                    )
                                )
                            )
                    )
                }
            }

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(DiditDimensions.spacingLG)
            ) {
                ButtonSeparator()
                Spacer(Modifier.height(DiditDimensions.spacingMD))

                // The banner takes up space only while the coordinator holds a message, and
                // clearing it is left to dismissError.
                if (errorMessage != null) {
                    ErrorBanner(
                        message = errorMessage ?: "",
                        onDismiss = { coordinator.dismissError() },
                    )
                    Spacer(Modifier.height(DiditDimensions.spacingMD))
                }

                Row(
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // Back is disabled on the first section, matching the header, which hides its
                    // back action there; both call coordinator.goBack.
                    SecondaryButton(
                        text = stringResource(R.string.questionnaire_back),
                        onClick = { coordinator.goBack() },
                        modifier = Modifier.weight(1f),
                        enabled = !isFirstSection
                    )
                    Spacer(Modifier.size(DiditDimensions.spacingMD))
                    // The label reads Submit on the last section and Next otherwise, but both
                    // cases call goNext with the context. The button shows a loading state while
                    // isSubmitting is true.
                    PrimaryButton(
                        text = stringResource(
                            if (isLastSection) R.string.questionnaire_submit
                            else R.string.questionnaire_next
                        ),
                        onClick = { coordinator.goNext(context) },
                        modifier = Modifier.weight(1f),
                        loading = isSubmitting,
                    )
                }

                PoweredByView()
            }
        }
    )
}

/**
 * The title is drawn only when non-empty, and the description and its spacer only when the
 * description is neither null nor empty, so an empty section adds no blank gap.
 */
@Composable
private fun SectionHeader(title: String, description: String?) {
    Column(
        modifier = Modifier.fillMaxWidth()
    ) {
        if (title.isNotEmpty()) {
            Text(
                text = title,
                style = DiditTypography.title.copy(
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = (-1.1).sp
                ),
                color = ThemeManager.primary
            )
        }
        if (!description.isNullOrEmpty()) {
            Spacer(Modifier.height(DiditDimensions.spacingSM))
            Text(
                text = description,
                style = DiditTypography.body,
                color = ThemeManager.secondary
            )
        }
    }
}

/**
 * A red-tinted, rounded row with a decorative warning icon (no content description). The message
 * takes the remaining width so the dismiss button stays at the right edge whatever the message
 * length.
 */
@Composable
private fun ErrorBanner(message: String, onDismiss: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                color = Color.Red.copy(alpha = 0.1f),
                shape = RoundedCornerShape(8.dp)
            )
            .padding(DiditDimensions.spacingMD),
        verticalAlignment = Alignment.Top
    ) {
        Icon(
            imageVector = Icons.Default.Warning,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Color.Red
        )
        Spacer(Modifier.size(DiditDimensions.spacingSM))
        Text(
            text = message,
            modifier = Modifier.weight(1f),
            color = Color.Red,
            style = DiditTypography.caption
        )
        IconButton(
            onClick = onDismiss,
            modifier = Modifier.size(20.dp)
        ) {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "Dismiss",
                tint = ThemeManager.secondary
            )
        }
    }
}
