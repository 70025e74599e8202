/*
 * Forwards the captured enabled flag and uiState to MultiWordMath.showModalWrapper. It passes
 * changed with bit 0 set, so a changed value of 4 reaches B_2.z as 5.
 */
package app.ui.root

import androidx.compose.runtime.B_2
import androidx.compose.runtime.m
import app.support.MultiWordMath
import app.ui2.SharedPrefsHelper

public class ScreenContentLambda public constructor(
    private val enabled: Boolean,
    private val uiState: SharedPrefsHelper,
    private val changed: Int,
) : (m, Int) -> Unit {
    override operator fun invoke(p1: m, p2: Int) {
        val z2 = B_2.z(changed or 1)
        MultiWordMath.showModalWrapper(enabled, uiState, p1, z2)
    }
}
