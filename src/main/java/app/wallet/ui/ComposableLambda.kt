/*
 * A two-argument composable lambda that ignores the changed bits it receives and renders
 * ModalNavigation with the stored session, callback and flag.
 */
package app.wallet.ui

import androidx.compose.runtime.B_2
import androidx.compose.runtime.Composer
import app.dispatch2.ContextSession
import app.modal.ModalNavigation
import kotlin.jvm.internal.Lambda

class ComposableLambda(val target: ContextSession, val viewModel: () -> Unit, val id: Boolean, flags: Int) : Lambda<Unit>(2), (Composer?, Int) -> Unit {
    override fun invoke(composer: Composer?, changed: Int) {
        ModalNavigation(target, viewModel, id, composer, B_2.z(9))
    }
}
