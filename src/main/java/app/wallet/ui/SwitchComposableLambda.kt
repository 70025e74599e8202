/*
 * A four-argument navigation content lambda that ignores its scope and back-stack entry and picks
 * a screen by id. For 0 it casts the view model to AccountState and renders NetworkRoute, and for
 * any other id it casts it to CoinbaseRpcView and passes it to k_2.b.
 */
package app.wallet.ui

import androidx.compose.runtime.Composer
import androidx.lifecycle.ViewModel
import app.animation.AnimatedContentScope
import app.dispatch2.NavBackStackEntry
import app.modal.NetworkRoute
import app.wallet.rpc.CoinbaseRpcView
import kotlin.jvm.internal.Lambda
import org.slf4j.helpers.k_2

class SwitchComposableLambda(val viewModel: ViewModel, val id: Int) : Lambda<Unit>(4), (AnimatedContentScope, NavBackStackEntry, Composer?, Int) -> Unit {
    override fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry, composer: Composer?, n: Int) {
        when (id) {
            0 -> {
                NetworkRoute(viewModel as AccountState, composer, 8)
            }

            else -> {
                // A view model of the wrong class for the id fails here with ClassCastException.
                k_2.b(viewModel as CoinbaseRpcView, composer, 8)
            }
        }
    }
}
