/*
 * Keeps the arguments of a composable call so the call can be repeated with a new composer and
 * change mask. The constructor decides the kind. The text-and-list constructor stores kind 0 and
 * the caller's mask. The index constructor stores kind 1 and reuses the flags field for the item
 * index.
 */
package app.compose.layout

import androidx.compose.foundation.lazy.layout.F_2
import androidx.compose.runtime.B_2
import androidx.compose.runtime.m
import androidx.compose.runtime.r_2
import app.codec.AnnotatedText
import kotlin.jvm.internal.t_2

// 재구성용 람다: kind 0 은 renderItems 를, kind 1 은 F_2.e(index, payload, composer, 0) 를 다시 호출한다.
class ItemSlotLambda : t_2<Any?>, Function2<Any?, Any?, Any?> {
    @JvmField
    val kind: Int
    @JvmField
    val target: Any?
    @JvmField
    val flags: Int
    @JvmField
    val payload: Any?

    constructor(richText: AnnotatedText, slot: List<*>, changed: Int) : super(2) {
        kind = 0
        target = richText
        payload = slot
        flags = changed
    }

    constructor(index: Int, f2: F_2, con: Any?) : super(2) {
        kind = 1
        target = f2
        // For kind 1, flags holds the index, not a mask, and is passed as the first argument to e.
        flags = index
        payload = con
    }

    override operator fun invoke(composerArg: Any?, changedArg: Any?): Any? {
        val c = composerArg as m
        val changed = (changedArg as Number).toInt()
        when (kind) {
            // OR-ing with 1 sets the low bit. For example, a stored mask of 6 becomes 7 before
            // B_2.z, while the new mask passed to invoke is ignored.
            0 -> renderItems(target as AnnotatedText, payload as List<*>, c, B_2.z(flags or 1))
            else -> {
                // Only kind 1 checks the incoming mask. Kind 0 leaves that check to renderItems.
                if (changed and 3 == 2 && (c as r_2).F()) {
                    c.W()
                } else {
                    (target as F_2).e(flags, payload, c, 0)
                }
            }
        }
        return Unit
    }
}
