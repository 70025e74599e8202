/*
 * A no-argument callback whose id picks the action: 0 closes the modal, and any other id sends a
 * CLICK_NETWORK_HELP trace event and then navigates to the WHAT_IS_WALLET route.
 */
package app.wallet.ui

import app.navigation.NavRoute
import com.valtatix.android.pulse.model.properties.Props
import kotlin.jvm.functions.Function0

class ModalLambda(val viewModel: AccountState, val id: Int): kotlin.jvm.internal.Lambda<Unit>(0),
    Function0<Unit> {

    override fun invoke() {
        when (id) {
            0 -> viewModel.closeModal()
            else -> {
                viewModel.eventSender.send(Props("TRACE", "CLICK_NETWORK_HELP"))
                viewModel.navigateTo(NavRoute.WHAT_IS_WALLET.path)
            }
        }
    }

}
