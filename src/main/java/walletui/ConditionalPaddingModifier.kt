/*
 * Extends a given Modifier in two steps: q_2.q with padding, color and the shape from f_2.b(16f),
 * then a_2.l with the same padding.
 */
package walletui

import D0.e_2
import D0.f_2
import androidx.compose.foundation.layout.a_2
import androidx.compose.ui.Modifier
import n3.q_2

class ConditionalPaddingModifier(
    private val color: Long,
    private val padding: Float
) : Function1<Modifier, Modifier> {
    override fun invoke(scope: Modifier): Modifier {
        val shape: e_2 = f_2.b(16f)
        // The second call wraps this result, so the two calls apply in this order.
        var result: Modifier = q_2.q(scope, padding, color, shape)
        result = a_2.l(result, padding)
        return result
    }
}
