/*
 * Shows the captured title, icon slot and click callback through TextFormatter.show.
 */
package app.ui.root

import androidx.compose.runtime.B_2
import androidx.compose.runtime.m
import composable.ComposableSlot
import widgets.TextFormatter

public class TitleLambda public constructor(
    private val title: String,
    private val icon: ComposableSlot,
    private val onClick: () -> Unit,
    changed: Int,
) : (m, Int) -> Unit {
    override operator fun invoke(p1: m, p2: Int) {
        // The changed constructor argument is not stored, so B_2.z always receives the fixed value
        // 49.
        val z2 = B_2.z(49)
        TextFormatter.show(title, icon, onClick, p1, z2)
    }
}
