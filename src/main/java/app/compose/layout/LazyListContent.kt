/*
 * Walks a list of SpanItem entries and, for each one, runs a node setup with SpanMeasurePolicy and
 * the materialized empty modifier. It then calls the entry's content with the text between its
 * start and end. Before the loop, the composer's checks on both arguments are folded into the
 * change mask. Afterwards, an ItemSlotLambda built from the original arguments is attached through
 * composer.u(), so the same call can run again.
 */
package app.compose.layout

import androidx.compose.runtime.B_2
import androidx.compose.runtime.m
import androidx.compose.runtime.r_2
import app.codec.AnnotatedText
import app.codec.SpanItem
import app.function.TriFunction
import app.modifier.EmptyModifier
import app.modifier.Modifiers
import app.node.UiNodeOps

// 같은 빈 목록을 두 번 담은 Pair.
@JvmField
val emptyListPair: Pair<Any?, Any?> = kotlin.collections.O_2.a.let { Pair(it, it) }

// 각 항목마다 노드를 하나 만들고, 그 안에서 항목 구간의 텍스트로 항목의 content 를 호출한다.
fun renderItems(richText: AnnotatedText, slot: List<*>, c: m, i: Int) {
    val composer = c as r_2
    composer.e0(-1794596951)
    var changed = i
    // Worked example with i = 0: f(richText) true gives 4, and h(slot) false adds 16, so checked =
    // 20. Since 20 and 0x13 = 16, the loop runs. If f is false instead, checked = 18, and the loop
    // is skipped whenever F() returns true.
    if (i and 6 == 0) changed = (if (composer.f(richText)) 4 else 2) or i
    val checked = if (i and 0x30 == 0) changed or (if (composer.h(slot)) 32 else 16) else changed
    if (checked and 0x13 == 18 && composer.F()) {
        composer.W()
    } else {
        val itemCount = slot.size
        for (index in 0 until itemCount) {
            // Each element must be a SpanItem whose content is a TriFunction, or the cast throws.
            val item = slot[index] as SpanItem
            val content = item.content as TriFunction
            val start = item.start
            val end = item.end
            val hashCode = composer.T.hashCode()
            val locals = composer.l()
            val modifier = Modifiers.materialize(composer, EmptyModifier.INSTANCE)
            val factory = UiNodeOps.create
            composer.g0()
            if (composer.S) composer.k(factory) else composer.q0()
            val setPolicy = UiNodeOps.setPolicy
            B_2.w(composer, SpanMeasurePolicy.INSTANCE, setPolicy)
            B_2.w(composer, locals, UiNodeOps.setLocals)
            val setKeyHash = UiNodeOps.setKeyHash
            // The key hash is written for new nodes or when Q() no longer matches the current
            // composer hash.
            if (composer.S || composer.Q() != hashCode) {
                org.bouncycastle.jcajce.provider.asymmetric.a_2.u(hashCode, composer, hashCode, setKeyHash)
            }
            B_2.w(composer, modifier, UiNodeOps.setModifier)
            // Only the plain text of the range is passed, and the changed argument is always 0.
            content.invoke(richText.subSequence(start, end).text, composer, 0)
            composer.q(true)
        }
    }
    // The original i is stored, not checked, so the replay repeats the check from the caller's
    // mask.
    composer.u()?.d = ItemSlotLambda(richText, slot, i)
}
