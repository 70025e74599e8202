/*
 * Draws through f2_2.a.a with its five stored values, unless the composer is skipping and the low
 * two bits of p2 equal 2.
 */
package app.sign.di

import androidx.compose.runtime.Composer

class ContentWrapperLambda(
    val enabled: Boolean,
    val checked: Boolean,
    val shape: x0.k_2,
    val colors: K3_2,
    val border: i1.Y_2,
) : (Composer, Int) -> Unit {

    override fun invoke(p1: Composer, p2: Int) {
        if ((p2 and 3) == 2 && p1.skipping) {
            p1.skipToGroupEnd()
        } else {
            f2_2.a.a(enabled, checked, shape, colors, border, 0.0f, 0.0f, p1, 12582912, 96)
        }
    }
}
