/*
 * Draws a full-screen overlay that follows the face-upload state. It is hidden when the state is
 * Idle, shows a spinner with rotating phrases while uploading or processing, and shows a check
 * mark that continues on its own after success. On failure it shows either an error view or a
 * short pause before it moves to the session's next step. FaceUploadStatusSheet picks the view
 * from the state's subtype, and the private helpers draw each view and call the caller's
 * callbacks. The timed callbacks run in LaunchedEffect blocks, so they are cancelled if the state
 * changes before their delay ends.
 */
package me.didit.sdk.features.face.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import me.didit.sdk.R
import me.didit.sdk.features.face.models.FaceUploadState
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.ThinkingText
import me.didit.sdk.ui.theme.DiditColors
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Upper width bound, in dp, passed to widthIn for the status column.
 */
private val statusContentMaxWidth = 420f

@Composable
fun FaceUploadStatusSheet(
    state: FaceUploadState,
    onRetry: () -> Unit,
    onContinue: (NextStepResponse) -> Unit,
    onAdvanced: (SessionCurrentStep) -> Unit = {},
    onDismiss: () -> Unit,
) {
    // Idle is the only hidden state, and Error keeps the overlay up. When the state returns to
    // Idle, AnimatedVisibility keeps the content during the fade-out, but the when below draws
    // nothing for Idle, so only the backdrop fades.
    val isVisible = state != FaceUploadState.Idle
    AnimatedVisibility(
        visible = isVisible,
        enter = fadeIn(),
        exit = fadeOut(),
    ) {
        // Opaque full-bleed backdrop absorbing pointer events so the body below
        // can't be scrolled or interacted with while the upload runs.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(ThemeManager.background)
                .pointerInput(Unit) {
                    // The Unit key installs this handler once, so recomposition does not restart
                    // it. The endless loop stops only when the input coroutine is cancelled as the
                    // Box leaves composition.
                    awaitPointerEventScope {
                        while (true) {
                            awaitPointerEvent().changes.forEach { it.consume() }
                        }
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            // The parent Box's contentAlignment centres this column on the screen.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = statusContentMaxWidth.dp)
                    .padding(horizontal = DiditDimensions.spacingXXL),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The is-checks smart-cast state, which lets each branch read its own fields:
                // response, nextStep, message and canRetry.
                when (state) {
                    is FaceUploadState.Idle -> Unit

                    is FaceUploadState.Uploading -> LoadingContent(
                        text = stringResource(R.string.face_upload_uploading),
                    )

                    is FaceUploadState.Processing -> LoadingContent(
                        text = stringResource(R.string.face_upload_processing),
                    )

                    is FaceUploadState.Success -> SuccessContent(
                        response = state.response,
                        onContinue = onContinue,
                    )

                    is FaceUploadState.Error -> {
                        // When retrying isn't possible but the session already moved on,
                        // go to the next step instead of showing the error.
                        val nextStep = state.nextStep
                        // There are three cases. If canRetry is false and nextStep is set, the
                        // sheet advances. If canRetry is true, it shows the error with retry even
                        // when nextStep is set. If both are unset, it shows the error with
                        // dismiss. nextStep is held in a local val so the null check can
                        // smart-cast it.
                        if (!state.canRetry && nextStep != null) {
                            AdvancedContent(step = nextStep, onAdvanced = onAdvanced)
                        } else {
                            ErrorContent(
                                message = state.message,
                                canRetry = state.canRetry,
                                onRetry = onRetry,
                                onDismiss = onDismiss,
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun LoadingContent(text: String) {
    // The phrases come from a string array resource and are handed to ThinkingText as a list.
    val thinkingPhrases = stringArrayResource(R.array.upload_thinking_face).toList()
    Column(
        modifier = Modifier
            .padding(vertical = DiditDimensions.spacingXL),
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingLG),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The 48dp size matches the success and error badges, so the block keeps a similar height
        // across states.
        CircularProgressIndicator(
            modifier = Modifier.size(48.dp),
            color = ThemeManager.onBackground,
            strokeWidth = 4.dp,
            trackColor = ThemeManager.onBackground.copy(alpha = 0.2f),
        )
        Column(
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = text,
                style = DiditTypography.headline,
                color = ThemeManager.onBackground,
                textAlign = TextAlign.Center,
            )
            ThinkingText(messages = thinkingPhrases)
        }
    }
}

@Composable
private fun SuccessContent(
    response: NextStepResponse,
    onContinue: (NextStepResponse) -> Unit,
) {
    // Auto-dismiss the success splash after 1.5s.
    LaunchedEffect(response) {
        // The effect is keyed on response. Recomposition with the same response keeps the running
        // 1500 ms timer, while a new response restarts it. If the state leaves Success first, the
        // effect is cancelled and onContinue is not called.
        delay(1500)
        onContinue(response)
    }
    Column(
        modifier = Modifier
            .padding(vertical = DiditDimensions.spacingXL),
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingLG),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The 32dp icon sits in a 48dp circle, which leaves an 8dp ring of button1 colour on each
        // side.
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(color = ThemeManager.button1),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Default.CheckCircle,
                contentDescription = null,
                tint = ThemeManager.buttonText1,
                modifier = Modifier.size(32.dp),
            )
        }
        Text(
            text = stringResource(R.string.face_upload_success),
            style = DiditTypography.headline,
            color = ThemeManager.onBackground,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Shown when retrying isn't possible but the session has already advanced
 * to another step; moves on to that step after a short pause.
 */
@Composable
private fun AdvancedContent(
    step: SessionCurrentStep,
    onAdvanced: (SessionCurrentStep) -> Unit,
) {
    // Keyed on step, so the 500 ms timer restarts only for a different step. onAdvanced defaults
    // to a no-op, so a caller that omits it leaves this spinner on screen until the state changes.
    LaunchedEffect(step) {
        delay(500)
        onAdvanced(step)
    }
    // This reuses the processing text, so moving from Processing into this branch shows the same
    // headline.
    LoadingContent(
        text = stringResource(R.string.face_upload_processing),
    )
}

@Composable
private fun ErrorContent(
    message: String,
    canRetry: Boolean,
    onRetry: () -> Unit,
    onDismiss: () -> Unit,
) {
    Column(
        modifier = Modifier
            .padding(vertical = DiditDimensions.spacingLG),
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingLG),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The badge is the error colour at 20% alpha, behind a fully opaque 24dp error icon.
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(color = DiditColors.error.copy(alpha = 0.2f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Default.Warning,
                contentDescription = null,
                tint = DiditColors.error,
                modifier = Modifier.size(24.dp),
            )
        }
        // An empty message falls back to the generic error string. Any non-empty message is shown
        // as it is.
        Text(
            text = message.ifEmpty { stringResource(R.string.face_upload_error) },
            style = DiditTypography.body,
            color = ThemeManager.secondary,
            textAlign = TextAlign.Center,
        )
        // Exactly one button is shown, and canRetry decides whether it calls onRetry or onDismiss.
        if (canRetry) {
            PrimaryButton(
                text = stringResource(R.string.face_upload_retry),
                onClick = onRetry,
            )
        } else {
            PrimaryButton(
                text = stringResource(R.string.face_upload_retry),
                onClick = onDismiss,
            )
        }
    }
}
