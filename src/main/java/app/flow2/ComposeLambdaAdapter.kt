/*
 * Holds the three arguments of a composable call so Compose can run it again later; kind 0 calls
 * Tracer.handlePopup, kind 1 calls WalletPanel.item, and any other value calls NodeContent.render.
 */
package app.flow2

import app.selection.Tracer
import com.valtatix.android.internal.common.modal.data.model.Wallet

class ComposeLambdaAdapter(private val first: Any, private val second: Any, private val third: app.base.FunctionMarker, private val changedBits: Int, private val kind: Int) : kotlin.jvm.internal.Lambda<kotlin.Unit>(2), kotlin.jvm.functions.Function2<Any?, Any?, kotlin.Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?): kotlin.Unit {
        // The incoming changed value is cast and then discarded; each branch instead passes the
        // captured changedBits with bit 0 set through B_2.z, so a captured 4 is passed as 5.
        val composer = p1 as androidx.compose.runtime.Composer; (p2 as Number).toInt()
        when (kind) {
            0 -> Tracer.handlePopup(first as SelectionState, second as app.ui.AnchorAlignment, third as app.runtime.ComposableBlock, composer, androidx.compose.runtime.B_2.z(changedBits or 1))
            1 -> app.session.ui.components.WalletPanel.item(first as app.crypto.PanelState, second as Wallet, third as kotlin.jvm.functions.Function0<*>, composer, androidx.compose.runtime.B_2.z(changedBits or 1))
            else -> app.compose.node.NodeContent.render(first as app.compose.node.NodeState, second as app.ui.Modifier2, third as kotlin.jvm.functions.Function2<*, *, *>, composer, androidx.compose.runtime.B_2.z(changedBits or 1))
        }
    }
}
