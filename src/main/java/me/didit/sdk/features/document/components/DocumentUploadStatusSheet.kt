/*
 * Renders a full-screen overlay for a document upload. It fades in for any UploadStatusState other
 * than Idle and swallows all touches so the screen beneath cannot be used. It then draws one
 * content block chosen by the state. Uploading, Processing and Advanced show a spinner with
 * thinking text. Success and Advanced call their callbacks on their own after a short delay, keyed
 * on the state's payload. NeedBack, Error and DocumentNotAllowedError wait for a button press,
 * which goes to onScanBack or onRetry. The sheet never changes the state itself, so the caller
 * must move it on after each callback.
 */
package me.didit.sdk.features.document.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.features.document.upload.UploadStatusState
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.RemoteFlagView
import me.didit.sdk.ui.components.ThinkingText
import me.didit.sdk.ui.theme.DiditColors
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Document Upload Status Bottom Sheet
 *
 * Shows upload status with:
 * - Loading state with thinking text
 * - Success state with auto-continue
 * - Error state with retry
 * - Advanced state that moves on to the next step
 * - NeedBack state asking to scan the back side
 */

@Composable
internal fun DocumentUploadStatusSheet(
    state: UploadStatusState,
    side: DocumentSide,
    onRetry: () -> Unit,
    onScanBack: () -> Unit,
    onComplete: (NextStepResponse) -> Unit,
    onAdvanced: (SessionCurrentStep) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Visibility depends only on the state not being Idle, so setting the state back to Idle is
    // how the caller dismisses the sheet with a fade-out.
    AnimatedVisibility(
        visible = state != UploadStatusState.Idle,
        modifier = modifier,
        enter = fadeIn(),
        exit = fadeOut(),
    ) {
        // Fills all available space with the theme background, so the overlay fully covers
        // whatever is drawn behind it.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(ThemeManager.background, RectangleShape)
                // Consume all pointer events so nothing behind the overlay receives them
                .pointerInput(Unit) {
                    // The loop has no exit of its own and ends only when the pointer input
                    // coroutine is cancelled. The Unit key keeps the same handler across
                    // recompositions instead of restarting it.
                    awaitPointerEventScope {
                        while (true) {
                            // Suspends until the next pointer event. Every change in it, whether a
                            // press, move or release, is then consumed, so gestures behind the
                            // overlay see them as already handled.
                            val event = awaitPointerEvent()
                            event.changes.forEach { it.consume() }
                        }
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            // Centres every content block horizontally in a column whose side padding is
            // spacingXXL.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = statusContentMaxWidth.dp)
                    .padding(horizontal = DiditDimensions.spacingXXL),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Idle and the else branch draw nothing. Each other branch passes on only the
                // fields and callbacks its content block uses.
                when (state) {
                is UploadStatusState.Idle -> Unit

                is UploadStatusState.Uploading -> {
                    // Uploading and Processing differ only in the headline string. Both also show
                    // the same spinner and thinking lines.
                    LoadingContent(
                        text = stringResource(R.string.upload_uploading),
                    )
                }

                is UploadStatusState.Processing -> {
                    LoadingContent(
                        text = stringResource(R.string.upload_processing),
                    )
                }

                is UploadStatusState.Success -> {
                    // The response is passed both for display timing and as the LaunchedEffect
                    // key, so a new response object restarts the auto-continue timer.
                    SuccessContent(
                        response = state.response,
                        onComplete = onComplete,
                    )
                }

                is UploadStatusState.Advanced -> {
                    // Advanced keys its timer on nextStep. If the caller kept the default
                    // onAdvanced, the timer fires a no-op and the loading view stays up.
                    AdvancedContent(
                        nextStep = state.nextStep,
                        onAdvanced = onAdvanced,
                    )
                }

                is UploadStatusState.NeedBack -> {
                    // NeedBack has no timer, so the sheet stays until the caller reacts to
                    // onScanBack.
                    NeedBackContent(
                        onScanBack = onScanBack,
                    )
                }

                is UploadStatusState.Error -> {
                    // The side picks both the heading label and the retry button text.
                    ErrorContent(
                        message = state.message,
                        side = side,
                        onRetry = onRetry,
                    )
                }

                is UploadStatusState.DocumentNotAllowedError -> {
                    // Adds the rejected document's country flag and type to the error view. Retry
                    // goes through the same onRetry as the plain Error state.
                    DocumentNotAllowedContent(
                        message = state.message,
                        documentType = state.documentType,
                        countryCode = state.countryCode,
                        side = side,
                        onRetry = onRetry,
                    )
                }

                else -> Unit
                }
            }
        }
    }
}

/**
 * Maximum width in dp handed to widthIn on the status column. It is stored as a Float and
 * converted with .dp at the call site.
 */
private val statusContentMaxWidth = 420f

/**
 * Shared loading layout with a 48 dp spinner whose track is the foreground colour at 20% alpha,
 * then the headline and thinking text. AdvancedContent reuses it as well.
 */
@Composable
private fun LoadingContent(
    text: String,
) {
    // Lines shown by the thinking text
    val thinkingLines = stringArrayResource(R.array.upload_thinking_document).toList()
    // With spacedBy(spacingLG) the spinner and the text group are one spacingLG apart, while the
    // headline and thinking text inside the group use the smaller spacingSM.
    Column(
        modifier = Modifier
            .padding(vertical = DiditDimensions.spacingXL),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingLG),
    ) {
        // Circular progress indicator
        CircularProgressIndicator(
            modifier = Modifier.size(48.dp),
            color = ThemeManager.onBackground,
            strokeWidth = 4.dp,
            trackColor = ThemeManager.onBackground.copy(alpha = 0.2f),
        )

        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
        ) {
            Text(
                text = text,
                style = DiditTypography.headline,
                color = ThemeManager.onBackground,
                textAlign = TextAlign.Center,
            )
            // Receives the whole upload_thinking_document string array. How the lines are
            // presented is left to ThinkingText.
            ThinkingText(messages = thinkingLines)
        }
    }
}

/**
 * Shows a verified message and then calls onComplete by itself. The 1500 ms timer runs in a
 * LaunchedEffect keyed on response. If the response changes or the sheet leaves composition first,
 * the coroutine is cancelled and that response is never delivered. Recomposing with an equal
 * response does not restart the timer.
 */
@Composable
private fun SuccessContent(
    response: NextStepResponse,
    onComplete: (NextStepResponse) -> Unit,
) {
    // Auto-continue after 1.5 seconds
    LaunchedEffect(response) {
        // delay is cancellable, so the state changing away from Success within 1500 ms stops
        // onComplete from being called.
        kotlinx.coroutines.delay(1500)
        // Runs at most once per launch of this effect. The caller is expected to change the state
        // here so the sheet moves on.
        onComplete(response)
    }

    // In the icon Box below, clip comes before background, so the rectangle fill is cut to a
    // circle in the button1 colour.
    Column(
        modifier = Modifier
            .padding(vertical = DiditDimensions.spacingXL),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingLG),
    ) {
        // Success icon
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(ThemeManager.button1, RectangleShape),
            contentAlignment = Alignment.Center,
        ) {
            // contentDescription is null, so screen readers skip the icon and rely on the headline
            // text for meaning.
            Icon(
                imageVector = Icons.Default.Check,
                contentDescription = null,
                modifier = Modifier.size(32.dp),
                tint = ThemeManager.buttonText1,
            )
        }

        Text(
            text = stringResource(R.string.upload_document_verified),
            style = DiditTypography.headline,
            color = ThemeManager.onBackground,
            textAlign = TextAlign.Center,
        )

        Text(
            text = stringResource(R.string.upload_continuing_automatically),
            style = DiditTypography.caption,
            color = ThemeManager.secondary,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Waits 500 ms, then hands nextStep to onAdvanced, and shows the processing loading view in the
 * meantime. As with SuccessContent, a changed nextStep or leaving composition cancels the pending
 * call.
 */
@Composable
private fun AdvancedContent(
    nextStep: SessionCurrentStep,
    onAdvanced: (SessionCurrentStep) -> Unit,
) {
    // Small delay then trigger callback
    LaunchedEffect(nextStep) {
        // The delay is in milliseconds and is cancellable, so leaving the Advanced state within
        // 500 ms means onAdvanced is not called.
        kotlinx.coroutines.delay(500)
        onAdvanced(nextStep)
    }

    // Show a loading state until the flow advances
    LoadingContent(
        text = stringResource(R.string.upload_processing),
    )
}

/**
 * Confirms that the front side is done and asks for the back. The only way forward is the button,
 * which calls onScanBack.
 */
@Composable
private fun NeedBackContent(
    onScanBack: () -> Unit,
) {
    Column(
        modifier = Modifier
            .padding(vertical = DiditDimensions.spacingLG),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingLG),
    ) {
        // Success icon indicating front side verified
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(ThemeManager.button1, RectangleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Default.Check,
                contentDescription = null,
                modifier = Modifier.size(32.dp),
                tint = ThemeManager.buttonText1,
            )
        }

        Text(
            text = stringResource(R.string.upload_front_side_verified),
            style = DiditTypography.headline,
            color = ThemeManager.onBackground,
            textAlign = TextAlign.Center,
        )

        Text(
            text = stringResource(R.string.upload_scan_back_side),
            style = DiditTypography.body,
            color = ThemeManager.secondary,
            textAlign = TextAlign.Center,
        )

        // The spacer sits between two spacedBy gaps, so the button is pushed down by spacingLG +
        // spacingMD + spacingLG from the text above it.
        Spacer(modifier = Modifier.height(DiditDimensions.spacingMD))

        PrimaryButton(
            text = stringResource(R.string.upload_scan_back),
            onClick = onScanBack,
        )
    }
}

/**
 * Shows the failed side as the heading and the message below it. The button label follows the
 * side, but both labels lead to onRetry.
 */
@Composable
private fun ErrorContent(
    message: String,
    side: DocumentSide,
    onRetry: () -> Unit,
) {
    Column(
        modifier = Modifier
            .padding(vertical = DiditDimensions.spacingLG),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingLG),
    ) {
        // Error icon
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(DiditColors.error.copy(alpha = 0.2f), RectangleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The error icon is a 24 dp Close glyph in the error colour, drawn on a circle of that
            // colour at 20% alpha.
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = DiditColors.error,
            )
        }

        // Side label as heading
        Text(
            text = side.getLabel(),
            style = DiditTypography.headline,
            color = ThemeManager.onBackground,
            textAlign = TextAlign.Center,
        )

        // Show error message
        Text(
            text = message.ifEmpty { stringResource(R.string.upload_error_unknown) },
            style = DiditTypography.body,
            color = ThemeManager.secondary,
            textAlign = TextAlign.Center,
        )

        Spacer(modifier = Modifier.height(DiditDimensions.spacingMD))

        PrimaryButton(
            text = when (side) {
                // This when is an expression with no else, so it compiles only while FRONT and
                // BACK cover every DocumentSide. Adding a side needs a label here and in
                // DocumentNotAllowedContent.
                DocumentSide.FRONT -> stringResource(R.string.upload_scan_the_front)
                DocumentSide.BACK -> stringResource(R.string.upload_scan_the_back)
            },
            onClick = onRetry,
        )
    }
}

/**
 * Content for a document that is not allowed.
 * Shows the error message with the country flag and document type.
 */
@Composable
private fun DocumentNotAllowedContent(
    message: String,
    documentType: String,
    countryCode: String,
    side: DocumentSide,
    onRetry: () -> Unit,
) {
    // Built like ErrorContent but adds a rounded card with the country flag and document type.
    // Unlike ErrorContent, the message is shown as given, with no fallback when it is empty.
    Column(
        modifier = Modifier
            .padding(vertical = DiditDimensions.spacingLG),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingLG),
    ) {
        // Error icon
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(DiditColors.error.copy(alpha = 0.2f), RectangleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = DiditColors.error,
            )
        }

        // The side label comes from side.getLabel(), the same heading ErrorContent uses.
        Text(
            text = side.getLabel(),
            style = DiditTypography.headline,
            color = ThemeManager.onBackground,
            textAlign = TextAlign.Center,
        )

        // Country + document info card
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp))
                .background(ThemeManager.surface2, RectangleShape)
                .padding(horizontal = DiditDimensions.spacingMD, vertical = DiditDimensions.spacingSM),
            horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The country code is lowercased first with the locale-independent lowercase(), so
            // "AB" is passed to RemoteFlagView as "ab".
            RemoteFlagView(
                countryCode = countryCode.lowercase(),
                modifier = Modifier.size(20.dp),
            )
            // The document type is shown exactly as received, with no translation or formatting.
            Text(
                text = documentType,
                style = DiditTypography.caption,
                color = ThemeManager.onBackground,
            )
        }

        // Error message
        Text(
            text = message,
            style = DiditTypography.body,
            color = ThemeManager.secondary,
            textAlign = TextAlign.Center,
        )

        // Gives the same extra space above the button as in ErrorContent, so the two error layouts
        // line up.
        Spacer(modifier = Modifier.height(DiditDimensions.spacingMD))

        PrimaryButton(
            text = when (side) {
                // Chooses the same front and back retry labels as ErrorContent.
                DocumentSide.FRONT -> stringResource(R.string.upload_scan_the_front)
                DocumentSide.BACK -> stringResource(R.string.upload_scan_the_back)
            },
            onClick = onRetry,
        )
    }
}
