/*
 * Item content function that either calls W() on the composer or calls n3.j_2.c with the shape
 * from f_2.b(16f), a modifier built with 4f and PlaceholderContent.
 */
package walletui

import A0.s_2
import D0.f_2
import androidx.compose.runtime.Composer
import androidx.compose.runtime.r_2
import androidx.compose.ui.Modifier

object WalletItemContent : Function4<s_2, Int, Composer, Int, Unit> {
    override fun invoke(scope: s_2, index: Int, composer: Composer, flags: Int) {
        // 0x281 keeps bits 0, 7 and 9; W() runs only when the result is 128 and F() is true, e.g.
        // flags 128 qualify but 129 does not.
        if ((flags and 0x281) == 128 && (composer as r_2).F()) composer.W() else {
            val padding = 4f
            val paddedModifier: Modifier = androidx.compose.foundation.layout.a_2.l(Modifier, padding)
            n3.j_2.c(
                f_2.b(16f),
                paddedModifier,
                PlaceholderContent,
                composer,
                432,
                0
            )
        }
    }
}
