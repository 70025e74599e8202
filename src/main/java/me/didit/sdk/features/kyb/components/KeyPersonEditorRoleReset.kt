/*
 * Shows a key-person role picker over four fixed role keys. The chosen role lives in local Compose
 * state, seeded from the person, then defaultRole, then the fallback. Tapping anywhere in the
 * column clears focus through keyPersonEditorFocusClear.
 */
package me.didit.sdk.features.kyb.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController

import me.didit.sdk.models.kyb.KybKeyPersonInput

@Composable
internal fun KeyPersonEditor(
    person: KybKeyPersonInput?,
    defaultRole: String? = null,
) {
    // Falls back to `shareholder` when no role was passed.
    val initialRole = person?.role ?: defaultRole ?: "shareholder"
    // The remember call has no key, so the state is seeded only once. A later change to person or
    // defaultRole does not reset the selected role.
    var role by remember { mutableStateOf(initialRole) }

    // The map's keys are field names and its values are messages; here only the "role" entry is
    // ever removed.
    var fieldErrors by remember { mutableStateOf<Map<String, String>>(emptyMap()) }

    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current

    Column(
        modifier = Modifier.keyPersonEditorFocusClear(focusManager, keyboardController),
    ) {
        // The picker works with raw role keys. The label maps the four known keys to display text
        // and shows any other value unchanged.
        SegmentedPicker(
            options = listOf("ubo", "shareholder", "director", "representative"),
            selected = role,
            label = {
                when (it) {
                    "ubo" -> "UBO"
                    "shareholder" -> "Shareholder"
                    "director" -> "Director"
                    "representative" -> "Representative"
                    else -> it
                }
            },
            onSelect = {
                role = it
                // Only the role error is cleared; other field errors stay.
                fieldErrors = fieldErrors - "role"
            },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
