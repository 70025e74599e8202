/*
 * Re-invokes Tracer.shapedContent with the six captured values in the same order, discarding the
 * incoming changed argument and passing changedBits with bit 0 set through B_2.z.
 */
package app.flow2

import app.selection.Tracer

class ShapedContentLambda(private val state: app.flow2.SelectionState, private val enabled: Boolean, private val shape: app.text.Dimension, private val visible: Boolean, private val color: Long, private val content: app.ui.Modifier2, private val changedBits: Int) : kotlin.jvm.internal.Lambda<kotlin.Unit>(2), kotlin.jvm.functions.Function2<Any?, Any?, kotlin.Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?): kotlin.Unit {
        val composer = p1 as androidx.compose.runtime.Composer; (p2 as Number).toInt()
        Tracer.shapedContent(state, enabled, shape, visible, color, content, composer, androidx.compose.runtime.B_2.z(changedBits or 1))
    }
}
