/*
 * Shows a bottom-sheet NFC scanning screen driven by three state flows on the coordinator's
 * nfcManager: progress, readResult and error. A non-null result or error is passed back to the
 * coordinator through handleReadSuccess or handleReadError. The cancel button and the back gesture
 * both report NfcError.SessionCancelled the same way. The current progress phase picks the title,
 * the description, the center animation and the state of the dot bar. Private helpers draw pulsing
 * rings, a bouncing checkmark, a ten-dot bar, and a short vibration for key moments.
 */
package me.didit.sdk.features.nfc.ui

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import kotlin.math.abs

import me.didit.sdk.R
import me.didit.sdk.features.nfc.NfcCoordinator
import me.didit.sdk.features.nfc.models.NfcError
import me.didit.sdk.features.nfc.models.NfcReadPhase
import me.didit.sdk.ui.components.SecondaryButton
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Full-screen NFC scanning sheet.
 *
 * Dark scrim → slide-up container → title → animation (waves / checkmark) → description → dot progress bar → cancel button.
 * Subscribes to [NfcCoordinator.nfcManager] flows internally.
 */
@Composable
fun NfcScanningSheet(
    coordinator: NfcCoordinator,
) {
    // Each collected value is Compose state, so every emission recomposes the sheet. The phase and
    // the fractional progress come from the same progress object.
    val progress by coordinator.nfcManager.progress.collectAsState()
    val readResult by coordinator.nfcManager.readResult.collectAsState()
    val error by coordinator.nfcManager.error.collectAsState()
    val context = LocalContext.current

    // Keyed on readResult, so this runs only when the value changes, not on every recomposition;
    // null is skipped. The 100 ms vibration fires before the result is handed to the coordinator.
    LaunchedEffect(readResult) {
        readResult?.let {
            triggerHaptic(context, 100)
            coordinator.handleReadSuccess(it)
        }
    }

    // The sheet never displays the error itself; for the ERROR phase the title and description are
    // empty and no animation is drawn. What happens next is decided by the coordinator.
    LaunchedEffect(error) {
        error?.let { coordinator.handleReadError(it) }
    }

    // Haptic feedback on authentication start
    LaunchedEffect(progress.phase) {
        // A 50 ms pulse, half the length of the success vibration, marks entry into
        // authentication; the effect is keyed on phase, so it fires once per transition into this
        // phase.
        if (progress.phase == NfcReadPhase.AUTHENTICATING) {
            triggerHaptic(context, 50)
        }
    }

    // Back gesture cancels the scanning session
    BackHandler(enabled = true) { coordinator.handleReadError(NfcError.SessionCancelled) }

    // ── Slide-up entrance animation ──
    var visible by remember { mutableStateOf(false) }
    // visible starts false and flips only after the first composition. Because of that, the offset
    // and scrim animations run from their hidden values instead of starting at their targets.
    LaunchedEffect(Unit) { visible = true }

    // The sheet starts 400 dp below its resting place and springs up to 0 dp. The medium-bouncy
    // damping lets it overshoot slightly before settling.
    val slideOffset by animateDpAsState(
        targetValue = if (visible) 0.dp else 400.dp,
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioMediumBouncy,
            stiffness = Spring.StiffnessMedium,
        ),
        label = "sheet_offset",
    )

    // The scrim fades from transparent to 50% black over 300 ms, in parallel with the slide.
    val scrimAlpha by animateFloatAsState(
        targetValue = if (visible) 0.50f else 0f,
        animationSpec = tween(300),
        label = "scrim_alpha",
    )

    // The scrim is drawn first and the sheet on top of it. The scrim's clickable has an empty
    // handler and no indication, so taps outside the sheet are absorbed and do not reach content
    // below. Those taps also do not dismiss the sheet; only cancel or back do.
    Box(modifier = Modifier.fillMaxSize()) {
        // ── Dark scrim background ──
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = scrimAlpha))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = {},
                ),
        )

        // ── Bottom sheet container ──
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .offset(y = slideOffset)
                .fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
                .background(ThemeManager.background)
                .padding(horizontal = DiditDimensions.spacingLG)
                .padding(top = 32.dp, bottom = DiditDimensions.spacingLG),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))

            // ── Title ──
            Text(
                text = when (progress.phase) {
                    // The when covers every NfcReadPhase. ERROR maps to an empty string because
                    // error handling is delegated to the coordinator.
                    NfcReadPhase.WAITING -> stringResource(R.string.nfc_sheet_title_ready)
                    NfcReadPhase.AUTHENTICATING -> stringResource(R.string.nfc_message_authenticating)
                    NfcReadPhase.READING -> stringResource(R.string.nfc_message_hold_still)
                    NfcReadPhase.SUCCESS -> stringResource(R.string.nfc_message_success)
                    NfcReadPhase.ERROR -> ""
                },
                style = DiditTypography.title,
                color = ThemeManager.primary,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )

            Spacer(modifier = Modifier.height(DiditDimensions.spacingXL))

            // ── Animation / Icon section ──
            NfcSheetAnimation(phase = progress.phase)

            Spacer(modifier = Modifier.height(DiditDimensions.spacingXL))

            // ── Description ──
            Text(
                text = when (progress.phase) {
                    // WAITING and AUTHENTICATING share the same hold-document instruction; only
                    // the title tells them apart.
                    NfcReadPhase.WAITING -> stringResource(R.string.nfc_message_hold_document)
                    NfcReadPhase.AUTHENTICATING -> stringResource(R.string.nfc_message_hold_document)
                    NfcReadPhase.READING -> stringResource(R.string.nfc_sheet_reading_progress)
                    NfcReadPhase.SUCCESS -> stringResource(R.string.nfc_upload_success)
                    NfcReadPhase.ERROR -> ""
                },
                style = DiditTypography.body,
                color = ThemeManager.secondary,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = DiditDimensions.spacingLG),
            )

            Spacer(modifier = Modifier.height(DiditDimensions.spacingXL))

            // ── Dot progress bar ──
            val barProgress = when (progress.phase) {
                // WAITING forces an empty bar and SUCCESS a full one, whatever the reported
                // fraction. Other phases use progress.progress directly; for example, 0.47 while
                // READING fills 4 dots.
                NfcReadPhase.WAITING -> 0f
                NfcReadPhase.SUCCESS -> 1f
                else -> progress.progress
            }
            // While AUTHENTICATING the bar shows a moving shimmer instead of filled dots. In
            // WAITING it is hidden but still keeps its height, so the layout does not jump when
            // reading starts.
            NfcDotProgressBar(
                progress = barProgress,
                isIndeterminate = progress.phase == NfcReadPhase.AUTHENTICATING,
                isVisible = progress.phase != NfcReadPhase.WAITING,
            )

            Spacer(modifier = Modifier.height(DiditDimensions.spacingXXL))

            // ── Cancel button ──
            SecondaryButton(
                text = stringResource(R.string.common_cancel),
                onClick = { coordinator.handleReadError(NfcError.SessionCancelled) },
            )

            // Adds height equal to the navigation bar inset, so the cancel button sits above the
            // system navigation area.
            Spacer(modifier = Modifier.navigationBarsPadding())
        }
    }
}

// =============================================
// Animation Sub-Components
// =============================================

@Composable
private fun NfcSheetAnimation(phase: NfcReadPhase) {
    // The fixed 140 dp box keeps the section the same size in every phase, including ERROR, where
    // it stays empty.
    Box(
        modifier = Modifier.size(140.dp),
        contentAlignment = Alignment.Center,
    ) {
        when (phase) {
            NfcReadPhase.WAITING -> {
                // speed is the length of one ring cycle in milliseconds. The pulse quickens as the
                // read advances: 2000 ms while waiting, 1500 ms while authenticating, 1200 ms
                // while reading.
                NfcIconWithWaves(speed = 2000)
            }
            NfcReadPhase.AUTHENTICATING -> {
                NfcIconWithWaves(speed = 1500)
            }
            NfcReadPhase.READING -> {
                NfcIconWithWaves(speed = 1200)
            }
            NfcReadPhase.SUCCESS -> {
                SuccessCheckmark()
            }
            NfcReadPhase.ERROR -> { }
        }
    }
}

/**
 * Draws three 80 dp rings behind the NFC icon; each grows and fades over one cycle, then restarts.
 * Outer rings start fainter, grow further and are delayed by 250 and 500 ms, which makes a ripple
 * that moves outward. At its 1.9 peak the third ring reaches 80 × 1.9 = 152 dp, wider than the 140
 * dp box.
 */
@Composable
private fun NfcIconWithWaves(speed: Int) {
    // One infinite transition drives all six values, so they share a single clock.
    val transition = rememberInfiniteTransition(label = "nfc_waves")

    val w1Alpha by transition.animateFloat(
        initialValue = 0.6f, targetValue = 0.1f,
        animationSpec = infiniteRepeatable(tween(speed, easing = EaseInOut), RepeatMode.Restart),
        label = "w1a",
    )
    val w1Scale by transition.animateFloat(
        initialValue = 1.0f, targetValue = 1.3f,
        animationSpec = infiniteRepeatable(tween(speed, easing = EaseInOut), RepeatMode.Restart),
        label = "w1s",
    )
    // delayMillis shifts this ring's grow-and-fade behind the first ring. The alpha and scale of a
    // ring use the same delay, so they stay in step.
    val w2Alpha by transition.animateFloat(
        initialValue = 0.4f, targetValue = 0.05f,
        animationSpec = infiniteRepeatable(tween(speed, delayMillis = 250, easing = EaseInOut), RepeatMode.Restart),
        label = "w2a",
    )
    val w2Scale by transition.animateFloat(
        initialValue = 1.0f, targetValue = 1.6f,
        animationSpec = infiniteRepeatable(tween(speed, delayMillis = 250, easing = EaseInOut), RepeatMode.Restart),
        label = "w2s",
    )
    val w3Alpha by transition.animateFloat(
        initialValue = 0.25f, targetValue = 0f,
        animationSpec = infiniteRepeatable(tween(speed, delayMillis = 500, easing = EaseInOut), RepeatMode.Restart),
        label = "w3a",
    )
    val w3Scale by transition.animateFloat(
        initialValue = 1.0f, targetValue = 1.9f,
        animationSpec = infiniteRepeatable(tween(speed, delayMillis = 500, easing = EaseInOut), RepeatMode.Restart),
        label = "w3s",
    )

    // Draw order runs from the largest ring to the smallest, with the icon last, so the icon is
    // always on top.
    Box(modifier = Modifier.size(140.dp), contentAlignment = Alignment.Center) {
        Box(modifier = Modifier.size(80.dp).scale(w3Scale).alpha(w3Alpha).border(2.dp, ThemeManager.button1, CircleShape))
        Box(modifier = Modifier.size(80.dp).scale(w2Scale).alpha(w2Alpha).border(2.dp, ThemeManager.button1, CircleShape))
        Box(modifier = Modifier.size(80.dp).scale(w1Scale).alpha(w1Alpha).border(2.dp, ThemeManager.button1, CircleShape))
        // Color.Unspecified keeps the drawable's own colors instead of tinting it.
        Icon(
            painter = painterResource(id = R.drawable.ic_nfc_reader),
            contentDescription = "NFC",
            modifier = Modifier.size(80.dp),
            tint = Color.Unspecified,
        )
    }
}

@Composable
private fun SuccessCheckmark() {
    // The Animatable starts at 0 and springs to 1 with a bouncy overshoot, once per entry into
    // composition. Leaving SUCCESS and coming back replays the pop-in.
    val scale = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        scale.animateTo(1f, spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessMedium))
    }

    Box(
        modifier = Modifier.size(64.dp).scale(scale.value),
        contentAlignment = Alignment.Center,
    ) {
        // A green filled circle sits behind the white check icon, and both scale together through
        // the parent's scale modifier.
        Box(modifier = Modifier.fillMaxSize().clip(CircleShape).background(Color(0xFF34C759)))
        Icon(
            imageVector = Icons.Default.Check,
            contentDescription = "Success",
            modifier = Modifier.size(36.dp),
            tint = Color.White,
        )
    }
}

/**
 * Row of 10 dots: filled according to [progress], or a moving shimmer when [isIndeterminate].
 * When not visible, only reserves the row's height.
 */
@Composable
private fun NfcDotProgressBar(
    progress: Float,
    isIndeterminate: Boolean = false,
    isVisible: Boolean = true,
) {
    // When hidden, a 12 dp spacer takes the place of the bar; it matches dotSize, so the sheet's
    // height is the same whether the bar shows or not.
    if (!isVisible) {
        Spacer(modifier = Modifier.height(12.dp))
        return
    }

    // Truncates, so a dot fills only when its whole tenth is reached: 0.47 gives 4.7, which
    // becomes 4 dots. Values below 0 or above 1 are clamped to 0 and 10 dots.
    val filledDots = (10 * progress).toInt().coerceIn(0, 10)
    val dotSize = 12.dp
    val activeColor = ThemeManager.button1
    val inactiveColor = Color.Gray.copy(alpha = 0.25f)

    if (isIndeterminate) {
        val transition = rememberInfiniteTransition(label = "dots_shimmer")
        // The position sweeps linearly from -1 to 12 every 1500 ms. Because that range goes past
        // the dot indices 0 to 9 on both sides, the bright spot enters and leaves off the ends of
        // the row.
        val shimmerPosition by transition.animateFloat(
            initialValue = -1f, targetValue = 12f,
            animationSpec = infiniteRepeatable(tween(1500, easing = LinearEasing), RepeatMode.Restart),
            label = "shimmer",
        )
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Worked example with shimmer at 4.5: dot 4 gets 1 - 0.5/3 ≈ 0.83 alpha, while dot 1
            // computes below zero and is floored at 0.15. Any dot more than 2.55 away from the
            // shimmer stays at that floor.
            repeat(10) { index ->
                // Dots fade out with their distance from the moving shimmer position
                val dotAlpha = (1f - abs(index - shimmerPosition) / 3f).coerceIn(0.15f, 1f)
                Box(
                    modifier = Modifier
                        .size(dotSize)
                        .clip(CircleShape)
                        .background(activeColor.copy(alpha = dotAlpha)),
                )
            }
        }
    } else {
        // Determinate mode draws dots with index below filledDots in the active color and the rest
        // in translucent gray.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            repeat(10) { index ->
                Box(
                    modifier = Modifier
                        .size(dotSize)
                        .clip(CircleShape)
                        .background(if (index < filledDots) activeColor else inactiveColor),
                )
            }
        }
    }
}

/**
 * Vibrates once for durationMs. On API 31 and later it gets the default vibrator from
 * VibratorManager; earlier versions use VIBRATOR_SERVICE. From API 26 it uses a one-shot effect at
 * default amplitude, otherwise the raw duration call. A missing service makes it do nothing. Any
 * exception is swallowed, such as a SecurityException when the vibrate permission is absent, so
 * haptics never interrupt the read flow.
 */
private fun triggerHaptic(context: Context, durationMs: Long) {
    try {
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vm = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
            vm?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator?.vibrate(VibrationEffect.createOneShot(durationMs, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION")
            vibrator?.vibrate(durationMs)
        }
    } catch (_: Exception) {}
}
