/*
 * Replays the captured modifier, session, enabled flag and click callback into
 * MultiWordMath.showModal along with the caller's p1 and the stored mask.
 */
package app.ui.root

import androidx.compose.runtime.B_2
import androidx.compose.runtime.m
import app.dispatch2.ContextSession
import app.support.MultiWordMath
import layout.Modifier2

public class ModifiedContentLambda public constructor(
    private val modifier: Modifier2,
    private val content: ContextSession,
    private val enabled: Boolean,
    private val onClick: () -> Unit,
    private val changed: Int,
    private val mask: Int,
) : (m, Int) -> Unit {
    override operator fun invoke(p1: m, p2: Int) {
        // The `or 1` forces bit 0 on, so a changed value of 6 reaches B_2.z as 7.
        val z2 = B_2.z(changed or 1)
        MultiWordMath.showModal(modifier, content, enabled, onClick, p1, z2, mask)
    }
}
