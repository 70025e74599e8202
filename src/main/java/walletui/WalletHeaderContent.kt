/*
 * Invoke calls k_2.h with the composer and B_2.z(7); the constructor argument and changed value
 * are never used.
 */
package walletui

import androidx.compose.runtime.B_2
import androidx.compose.runtime.Composer

class WalletHeaderContent(@Suppress("UNUSED_PARAMETER") arity: Int) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) =
        org.slf4j.helpers.k_2.h(composer, B_2.z(7))
}
