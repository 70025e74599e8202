/*
 * Draws the selection icon for state in one of two ways, chosen by the packed size held in color.
 * When that size is unspecified, the icon is placed straight on content. Otherwise a box node
 * sized from that value is emitted, with the icon as its child. Both paths keep their Function0
 * over state in the composition, keyed on state.
 */
package app.flow2

import app.dispatch.Key2
import app.selection.Tracer

class ContentBoxLambda(private val color: Long, private val enabled: Boolean, private val content: app.ui.Modifier2, private val state: app.flow2.SelectionState) : kotlin.jvm.internal.Lambda<kotlin.Unit>(2), kotlin.jvm.functions.Function2<Any?, Any?, kotlin.Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?): kotlin.Unit {
        val composer = p1 as androidx.compose.runtime.Composer
        val changed = (p2 as Number).toInt()
        // The body runs unless the low two bits of changed equal 2 and F() returns true; only in
        // that case does the else branch call W() instead.
        if ((changed and 3) != 2 || !(composer as androidx.compose.runtime.ComposerImpl).F()) {
            val cfg = color
            // 9205357640488583168L is the packed "unspecified" size
            if (cfg == 9205357640488583168L) {
                val c = composer as androidx.compose.runtime.ComposerImpl; c.c0(-836867312)
                val stateLambda = c.h(state); var remembered = c.Q()
                // A new Key2 is built and stored through n0 only when h(state) is true or Q()
                // returns l.b; otherwise the instance from the earlier composition is reused.
                if (stateLambda || remembered === androidx.compose.runtime.l.b) { remembered = Key2(state, 6); c.n0(remembered) }
                Tracer.handleIcon(content, remembered as kotlin.jvm.functions.Function0<*>, enabled, c, 0); c.q(false)
            } else {
                val c = composer as androidx.compose.runtime.ComposerImpl; c.c0(-837727128)
                // enabled picks which of the two alignments the box measure policy uses.
                val align = if (enabled) app.layout.Alignments.enabledAlignment else app.layout.Alignments.disabledAlignment
                val padded = androidx.compose.foundation.layout.c_2.l(content, app.core.pipeline.PackedSize.width(cfg), app.core.pipeline.PackedSize.height(cfg), 0f, 0f, 12)
                val measure = app.layout.BoxMeasure.measurePolicy(align, app.ui.AlignmentFactory.vertical, c, 0)
                val compKey = c.T.hashCode(); val pending = c.l()
                val newModifier = app.ui.ModifierHelper.resolve(c, padded)
                val factory = app.core.ComposeNodeInfo.nodeFactory
                c.g0()
                // The node factory is used only when S is true, otherwise q0 is called; the
                // setters that follow all run before the child icon is emitted.
                if (c.S) c.k(factory) else c.q0()
                androidx.compose.runtime.B_2.w(c, measure, app.core.ComposeNodeInfo.setMeasurePolicy)
                androidx.compose.runtime.B_2.w(c, pending, app.core.ComposeNodeInfo.setLocalMap)
                val setCompKey = app.core.ComposeNodeInfo.setCompositeKeyHash
                if (c.S || c.Q() != compKey) org.bouncycastle.jcajce.provider.asymmetric.a_2.u(compKey, c, compKey, setCompKey)
                androidx.compose.runtime.B_2.w(c, newModifier, app.core.ComposeNodeInfo.setModifier)
                val stateLambda2 = c.h(state); var rem2 = c.Q()
                if (stateLambda2 || rem2 === androidx.compose.runtime.l.b) { rem2 = app.lazy.scroll.LazyLambdaSupplier(state, 6); c.n0(rem2) }
                // The child gets ModifierFactory.INSTANCE rather than content, because content
                // already went into the box modifier through padded.
                Tracer.handleIcon(app.ui.ModifierFactory.INSTANCE, rem2 as kotlin.jvm.functions.Function0<*>, enabled, c, 6)
                c.q(true); c.q(false)
            }
        } else (composer as androidx.compose.runtime.ComposerImpl).W()
    }
}
