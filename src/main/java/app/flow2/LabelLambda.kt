/*
 * Re-invokes Label.content with the captured visible flag, style and text, ignoring the incoming
 * changed value and passing changedBits with bit 0 set through B_2.z.
 */
package app.flow2

class LabelLambda(private val visible: Boolean, private val style: app.text.Dimension, private val text: app.flow2.TextValue, private val changedBits: Int) : kotlin.jvm.internal.Lambda<kotlin.Unit>(2), kotlin.jvm.functions.Function2<Any?, Any?, kotlin.Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?): kotlin.Unit {
        val composer = p1 as androidx.compose.runtime.Composer; (p2 as Number).toInt()
        app.labels.Label.content(visible, style, text, composer, androidx.compose.runtime.B_2.z(changedBits or 1))
    }
}
