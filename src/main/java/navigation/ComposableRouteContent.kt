/*
 * Route body that reads a chainId argument from the back-stack entry, finds the matching Chain in
 * a shared list, and shows it with ChainScreens. If no chain matches, nothing is shown.
 */
package navigation

import android.os.BaseBundle
import androidx.compose.runtime.m
import animation.ContentScope
import functions.QuadFunction
import kotlin.jvm.internal.P_2
import model.Chain
import nav.BackStackItem
import screens.ChainScreens
import shared.Helpers
import ui.ChainContentHost

class ComposableRouteContent(@JvmField val content: ChainContentHost) : QuadFunction {
    public override fun invoke(p1: Any?, p2: Any?, p3: Any?, p4: Any?): Any {
        val scope = p1 as ContentScope
        val backStackEntry = p2 as BackStackItem
        val composer = p3 as m
        val bundle: BaseBundle? = backStackEntry.arguments()
        val chainId = if (bundle != null) {
            Helpers.empty(P_2.a)
            bundle.getString("chainId", "")
        } else {
            null
        }
        // With no argument bundle, chainId is null, so only a chain whose id is null could match.
        val find = com.valtatix.appkit.client.a_2.a.firstOrNull { (it as Chain).id == chainId } as Chain?
        if (find != null) ChainScreens.showChain(this.content, find, composer, 72)
        return Unit
    }
}
