package me.didit.sdk.ui.components

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager
import androidx.compose.animation.core.FastOutSlowInEasing

/*
 * Animated loading text that cycles through a list of messages.
 *
 * Two render modes:
 *  - Latin: per-character IN cascade ([AnimatedThinkingChar]) → opacity
 *    shimmer → OUT cascade.
 *  - Complex scripts (Arabic, Devanagari and other Indic scripts, Thai, Lao,
 *    Tibetan, Myanmar, Khmer): the whole message crossfades as one, with no
 *    per-character split.
 */

// Message timing defaults (ms).
private const val HOLD_MS_DEFAULT = 1600L
private const val CROSSFADE_HOLD_MS = 2600L

// Per-character animation config.
private const val CHAR_IN_MS = 280
private const val CHAR_OUT_MS = 220
private const val STAGGER_IN_MS = 30
private const val STAGGER_OUT_MS = 18
private const val SHIMMER_HALF_CYCLE_MS = 750
private const val SHIMMER_STEP_MS = 55
private const val BASE_OPACITY = 0.7f
private const val RISE_IN_DP = 3f
private const val RISE_OUT_DP = -2f

/** Ease-out curve cubic-bezier(0.32, 0.72, 0, 1). */
private val EASE_IOS = CubicBezierEasing(0.32f, 0.72f, 0f, 1f)

/**
 * Loading copy that cycles through [messages], animating each message in and out.
 * Latin text is animated character by character; complex scripts crossfade as a whole.
 */
@Composable
fun ThinkingText(
    messages: List<String>,
    modifier: Modifier = Modifier,
    holdMs: Long = HOLD_MS_DEFAULT,
) {
    // An empty list renders nothing, which also keeps the modulo below from dividing by zero.
    if (messages.isEmpty()) return
    // Any complex-script message switches the whole list to the whole-message crossfade.
    val anyComplex = remember(messages) { messages.any(COMPLEX_SCRIPT_REGEX::containsMatchIn) }
    var index by remember(messages) { mutableStateOf(0) }
    val message = messages[index % messages.size]

    if (anyComplex) {
        // Whole-message path: the message itself is the crossfade target; each
        // index change restarts the effect for the next message.
        LaunchedEffect(index, messages) {
            // A single message never cycles and stays shown without a timer.
            if (messages.size <= 1) return@LaunchedEffect
            delay(CROSSFADE_HOLD_MS)
            index = (index + 1) % messages.size
        }
        Crossfade(
            targetState = message,
            modifier = modifier.clearAndSetSemantics { contentDescription = message },
            animationSpec = tween(300, easing = EASE_IOS),
        ) { text ->
            Text(
                text = text,
                color = ThemeManager.onBackground,
                style = DiditTypography.caption,
            )
        }
        return
    }

    // Latin per-character path. `phase` is shared by every character of the message.
    var phase by remember(messages) { mutableStateOf(ThinkingPhase.IN) }
    // Includes spaces, so the total matches the word offsets used for staggering.
    val chars = remember(message) { message.toList() }
    // Words are the wrap units; each keeps the absolute index of its first character.
    val words = remember(message) {
        var offset = 0
        message.split(" ").map { token ->
            val chars = token.toList()
            // Empty tokens from repeated spaces still advance the offset, so startIndex always
            // equals the character's position in the message. For "a bc" the words start at 0 and
            // 2.
            ThinkingWord(chars, offset).also { offset += chars.size + 1 } // +1 for the space
        }
    }

    // The lifecycle clock: IN → HOLD → OUT, then the next message. A single
    // message stays in HOLD.
    LaunchedEffect(index, messages) {
        // Clamped to at least 1 so an empty message still waits out one character's timing. A
        // 20-character message gets 20 * 30 + 280 = 880 ms of IN.
        val messageLen = chars.size.let { if (it < 1) 1 else it }
        phase = ThinkingPhase.IN
        delay(messageLen * STAGGER_IN_MS + CHAR_IN_MS.toLong())
        phase = ThinkingPhase.HOLD
        if (messages.size <= 1) return@LaunchedEffect
        delay(holdMs)
        phase = ThinkingPhase.OUT
        // Covers the latest OUT start plus one fade; for 20 characters that is 20 * 18 + 220 = 580
        // ms. The index advances only after every character has faded.
        delay(messageLen * STAGGER_OUT_MS + CHAR_OUT_MS.toLong())
        index = (index + 1) % messages.size
    }

    // Keyed by index so every message gets fresh per-character state.
    key(index) {
        ThinkingFlowRow(
            words = words,
            total = chars.size,
            phase = phase,
            modifier = modifier.clearAndSetSemantics { contentDescription = message },
        )
    }
}

/**
 * Wrapping row of words: each word is a [Row] kept on one line, and each
 * character is its own composable so it can be animated independently.
 */
@Composable
private fun ThinkingFlowRow(
    words: List<ThinkingWord>,
    total: Int,
    phase: ThinkingPhase,
    modifier: Modifier = Modifier,
) {
    DiditFlowRow(modifier, 4.dp, 2.dp) {
        for (word in words) {
            Row {
                for ((i, ch) in word.chars.withIndex()) {
                    AnimatedThinkingChar(ch, word.startIndex + i, total, phase)
                }
            }
        }
    }
}

/**
 * One character: [alpha] drives its fade and shimmer, [riseDp] its vertical
 * offset. Both animations restart on every [phase] change, staggered by [index].
 */
@Composable
private fun AnimatedThinkingChar(char: Char, index: Int, total: Int, phase: ThinkingPhase) {
    // Starting hidden and 3 dp low gives the IN animation its rise. The key on index discards this
    // state for every new message.
    val alpha = remember { Animatable(0f) }
    val riseDp = remember { Animatable(RISE_IN_DP) }
    LaunchedEffect(phase) {
        when (phase) {
            ThinkingPhase.IN -> {
                delay(index * STAGGER_IN_MS.toLong())
                // Launched as a child so fade and rise run together; the effect does not finish
                // until both do.
                launch { alpha.animateTo(BASE_OPACITY, tween(CHAR_IN_MS, easing = EASE_IOS)) }
                riseDp.animateTo(0f, tween(CHAR_IN_MS, easing = EASE_IOS))
            }
            ThinkingPhase.HOLD -> {
                // Each character's shimmer starts 55 ms after the previous one, so the brightness
                // travels as a wave. The loop stops only when the phase change cancels this
                // effect.
                delay(index * SHIMMER_STEP_MS.toLong())
                while (isActive) {
                    alpha.animateTo(1f, tween(SHIMMER_HALF_CYCLE_MS, easing = FastOutSlowInEasing))
                    alpha.animateTo(BASE_OPACITY, tween(SHIMMER_HALF_CYCLE_MS, easing = FastOutSlowInEasing))
                }
            }
            ThinkingPhase.OUT -> {
                // The OUT cascade runs from the last character to the first.
                delay((total - 1 - index) * STAGGER_OUT_MS.toLong())
                launch { alpha.animateTo(0f, tween(CHAR_OUT_MS, easing = EASE_IOS)) }
                riseDp.animateTo(RISE_OUT_DP, tween(CHAR_OUT_MS, easing = EASE_IOS))
            }
        }
    }
    Text(
        text = char.toString(),
        modifier = Modifier.graphicsLayer {
            // `this.` selects the layer's alpha property, not the Animatable of the same name.
            this.alpha = alpha.value
            // Converts dp to pixels; at density 2, a 3 dp rise becomes 6 px.
            translationY = this.density * riseDp.value
        },
        color = ThemeManager.onBackground,
        style = DiditTypography.caption,
    )
}

// Scripts that are rendered as a whole message, never split per character.
private const val COMPLEX_SCRIPT_PATTERN =
    "[\u0600-\u06FF\u0750-\u077F\u08A0-\u08FF\uFB50-\uFDFF\uFE70-\uFEFF" + // Arabic + presentation forms
        "\u0900-\u0DFF" +                                                   // Devanagari … Sinhala
        "\u0E00-\u0E7F\u0E80-\u0EFF" +                                      // Thai, Lao
        "\u0F00-\u0FFF" +                                                   // Tibetan
        "\u1000-\u109F" +                                                   // Myanmar
        "\u1780-\u17FF]"                                                    // Khmer

private val COMPLEX_SCRIPT_REGEX = Regex(COMPLEX_SCRIPT_PATTERN)
