/*
 * Composable content lambda that draws one camera option's label, highlighting it when that option
 * is the one currently held in the shared selected-camera state.
 */
package me.didit.sdk.features.face.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextStyle
import me.didit.sdk.features.document.camera.CameraOption
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

internal class CameraOptionLabel(
    private val option: CameraOption,
    private val selectedCameraState: MutableState<CameraOption?>
) : Function2<Composer?, Int, Unit> {
    override fun invoke(
        p1: Composer?,
        p2: Int
    ) {
        // When the flags check passes and the composer is skipping, the previously emitted text is
        // kept and nothing is redrawn.
        if ((p2 and 11) == 2 && (p1 as Composer).skipping) {
            p1.skipToGroupEnd()
            return
        }
        val label: String = option.label
        val body: TextStyle = DiditTypography.body
        val id: String = option.id
        val selectedOption: CameraOption? = selectedCameraState.value
        // A null selection never matches, because the option's non-null id is compared against
        // null.
        Text(
            text = label,
            color = if (id == selectedOption?.id) ThemeManager.button1 else ThemeManager.primary,
            style = body
        )
    }
}
