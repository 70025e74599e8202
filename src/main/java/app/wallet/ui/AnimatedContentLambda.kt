/*
 * A four-argument navigation content lambda that ignores its scope, back-stack entry and int
 * argument. It renders AccountRoute with the stored session and view model and passes the composer
 * through.
 */
package app.wallet.ui

import androidx.compose.runtime.Composer
import app.animation.AnimatedContentScope
import app.dispatch2.ContextSession
import app.dispatch2.NavBackStackEntry
import app.screens.AccountRoute
import kotlin.jvm.internal.Lambda

class AnimatedContentLambda(val target: ContextSession, val viewModel: AccountState) : Lambda<Unit>(4), (AnimatedContentScope, NavBackStackEntry, Composer?, Int) -> Unit {
    override fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry, composer: Composer?, n: Int) {
        AccountRoute(target, viewModel, composer, 72)
    }
}
