package me.didit.sdk.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.AutofillNode
import androidx.compose.ui.autofill.AutofillType
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalAutofill
import androidx.compose.ui.platform.LocalAutofillTree
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.delay

import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.ThemeManager

/**
 * A single digit box in the OTP row.
 *
 * Active + focused: surface2 fill + button1 border, 2 dp wide.
 * Digit present: bold 27 sp text.
 * Active + focused without a digit: button1-coloured cursor bar.
 * Otherwise: surface2 fill + surface2 border, 1 dp wide.
 */
@Composable
private fun DigitBox(digit: Char?, isActive: Boolean, isFocused: Boolean) {
    // Despite its name, this colour is used for the border; the fill is always surface2.
    val bgColor = if (isActive && isFocused) ThemeManager.button1 else ThemeManager.surface2
    val borderWidth = if (isActive && isFocused) 2.dp else 1.dp
    val shape = RoundedCornerShape(ThemeManager.radiusButton)

    Box(
        modifier = Modifier
            .size(width = 44.dp, height = 52.dp)
            .background(ThemeManager.surface2, shape)
            .border(borderWidth, bgColor, shape),
        contentAlignment = Alignment.Center
    ) {
        if (digit != null) {
            Text(
                text = digit.toString(),
                color = ThemeManager.pillText,
                style = TextStyle(
                    fontSize = 27.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.SansSerif
                )
            )
        } else if (isActive && isFocused) {
            // Empty active cursor bar.
            Box(
                modifier = Modifier
                    .width(2.dp)
                    .height(24.dp)
                    .background(ThemeManager.button1)
            )
        }
    }
}

/**
 * Row of digit boxes backed by a single hidden text field.
 *
 * The hidden [BasicTextField] holds the actual value; the boxes only display `code`.
 * Tapping the row requests focus on the hidden field and shows the keyboard.
 *
 * Features:
 *  - Auto-focus after 300 ms when [autoFocus] is set
 *  - [onCodeComplete] is called once the code reaches [codeLength] digits
 *  - Focus is requested again when the code is cleared right after being complete
 *  - Optional SMS OTP autofill via [AutofillType.SmsOtpCode] when [smsAutofill] is set
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun OTPCodeInput(
    code: String,
    onCodeChange: (String) -> Unit,
    codeLength: Int = 6,
    onCodeComplete: ((String) -> Unit)? = null,
    autoFocus: Boolean = true,
    smsAutofill: Boolean = false,
    modifier: Modifier = Modifier
) {
    val focusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    var previousCodeLength by remember { mutableIntStateOf(code.length) }
    // The remembered autofill node's callback reads this, so it always calls the newest
    // onCodeChange without rebuilding the node.
    val currentOnCodeChange by rememberUpdatedState(onCodeChange)
    // System autofill service; `null` when [smsAutofill] is off.
    val autofill = if (smsAutofill) LocalAutofill.current else null
    val autofillNode = if (smsAutofill) {
        // The node is rebuilt when codeLength changes, so onFill cuts to the current length.
        remember(codeLength) {
            AutofillNode(
                autofillTypes = listOf(AutofillType.SmsOtpCode),
                onFill = { filled: String ->
                    currentOnCodeChange(extractOtpCode(filled, codeLength) ?: sanitizeOtpDigits(filled, codeLength))
                }
            )
        }.also { node ->
            val autofillTree = LocalAutofillTree.current
            // Keyed on the node, so a rebuilt node replaces the old entry, and the entry is
            // removed when it leaves composition.
            DisposableEffect(node) {
                autofillTree.children[node.id] = node
                onDispose { autofillTree.children.remove(node.id) }
            }
        }
    } else null

    // Auto-focus the hidden field after a short delay.
    LaunchedEffect(autoFocus) {
        if (autoFocus) {
            // Keyed on autoFocus, so switching it back to true waits and focuses again.
            delay(300)
            try {
                // Any exception from focusing or showing the keyboard is dropped, and the field
                // simply stays unfocused.
                focusRequester.requestFocus()
                keyboardController?.show()
            } catch (e: Exception) {
            }
        }
    }

    // Re-focus when the code is cleared right after it was complete,
    // and report completion once all digits are entered.
    LaunchedEffect(code) {
        // This only fires on a jump from full to empty (6 to 0 with the default length), not when
        // backspacing from 1 to 0. previousCodeLength still holds the prior value here because it
        // is updated last.
        if (code.isEmpty() && previousCodeLength == codeLength) {
            delay(100)
            try {
                focusRequester.requestFocus()
                keyboardController?.show()
            } catch (e: Exception) {
            }
        }
        // This runs once per distinct code value. It also runs on first composition if the initial
        // code is already complete.
        if (code.length == codeLength) {
            onCodeComplete?.invoke(code)
        }
        previousCodeLength = code.length
    }

    Box(
        modifier = if (autofillNode != null) {
            // The focus handler requests autofill only after this has set a bounding box.
            modifier.onGloballyPositioned { coordinates ->
                autofillNode.boundingBox = coordinates.boundsInWindow()
            }
        } else modifier
    ) {
        // Hidden field holding the value; kept tiny and nearly transparent.
        BasicTextField(
            value = code,
            onValueChange = { newValue ->
                val sanitized = sanitizeOtpDigits(newValue, codeLength)
                if (sanitized != code) onCodeChange(sanitized)
            },
            modifier = Modifier
                .focusRequester(focusRequester)
                .size(1.dp)
                .alpha(0.01f)
                .onFocusChanged { focusState ->
                    if (autofill != null && autofillNode != null && autofillNode.boundingBox != null) {
                        if (focusState.isFocused) {
                            autofill.requestAutofillForNode(autofillNode)
                        } else {
                            autofill.cancelAutofillForNode(autofillNode)
                        }
                    }
                },
            keyboardOptions = KeyboardOptions(
                autoCorrectEnabled = false,
                keyboardType = if (smsAutofill) KeyboardType.Number else KeyboardType.NumberPassword,
                imeAction = ImeAction.Done
            ),
            singleLine = true
        )

        // Visible OTP row, always laid out left to right; a tap focuses the hidden field.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
                modifier = Modifier.clickable {
                    try {
                        focusRequester.requestFocus()
                        keyboardController?.show()
                    } catch (e: Exception) {
                    }
                }
            ) {
                repeat(codeLength) { index ->
                    val digit = code.getOrNull(index)
                    // The active box is the one at index code.length. Once the code is full, no
                    // box is active and no cursor is shown.
                    DigitBox(
                        digit = digit,
                        isActive = code.length == index,
                        isFocused = true
                    )
                }
            }
        }
    }
}

/**
 * Returns the first run of exactly [length] digits in [text], or `null` if there is none.
 */
fun extractOtpCode(text: String, length: Int): String? =
    Regex("(?<!\\d)\\d{$length}(?!\\d)").find(text)?.value

/**
 * Keeps only the ASCII digits of [raw], cut to at most [length] characters.
 */
fun sanitizeOtpDigits(raw: String, length: Int): String =
    raw.filter { it in '0'..'9' }.take(length)
