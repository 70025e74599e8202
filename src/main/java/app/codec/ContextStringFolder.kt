package app.codec

import font.Holder

/** Two-argument function whose behaviour is selected by [kind]. */
internal class ContextStringFolder(private val kind: Int) : Function2<Any?, Any?, Any?> {
    /**
     * Kind 1 appends p1 to the string accumulator and adds ", " only when the accumulator is
     * non-empty.
     */
    override fun invoke(p0: Any?, p1: Any?): Any? = when (kind) {
        0 -> (p1 as Holder).value
        else -> (p0 as String).let { if (it.isEmpty()) p1.toString() else "$it, $p1" }
    }
}
