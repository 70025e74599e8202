/*
 * Adds a modifier that makes taps on an editor area drop focus and dismiss the soft keyboard.
 */
package me.didit.sdk.features.kyb.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.SoftwareKeyboardController

/**
 * Tapping the modified area clears focus and hides the keyboard.
 */
internal fun Modifier.keyPersonEditorFocusClear(
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
): Modifier = pointerInput(Unit) {
    // Because the pointerInput key is Unit, the detector is not restarted on recomposition and
    // keeps the focus manager and keyboard controller it first captured.
    detectTapGestures(
        onTap = {
            focusManager.clearFocus()
            keyboardController?.hide()
        },
    )
}
