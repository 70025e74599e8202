/*
 * Single shared function that casts the graphics layer scope to V_2 and calls a with 0.99f.
 */
package walletui

import androidx.compose.ui.graphics.GraphicsLayerScope
import i1.V_2

object GraphicsLayerAlphaModifier : Function1<GraphicsLayerScope, Unit> {
    override fun invoke(graphicsLayer: GraphicsLayerScope): Unit =
        (graphicsLayer as V_2).a(0.99f)
}
