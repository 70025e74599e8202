/*
 * Composable block with two kinds, chosen by constructor. Kind 0 emits a layout node by hand: it
 * sizes modifier and attaches semantics built from a string. It then creates or reuses the node,
 * sets its measure policy, composition locals and key hash, and runs content inside it. Kind 1
 * hands modifier and content to n3.q_2.f with fixed flags.
 */
package app.sign.di

import androidx.compose.runtime.Composer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.ComposeUiNode

class LayoutLambda private constructor(
    private val kind: Int,
    private val modifier: Modifier,
    private val content: X0.i_2,
) : (Composer, Int) -> Unit {

    constructor(modifier: Modifier, content: X0.i_2) : this(0, modifier, content)

    // The trailing parameter only selects the restart variant.
    constructor(modifier: Modifier, content: X0.i_2, variant: Int) : this(1, modifier, content)

    override fun invoke(composer: Composer, changed: Int) {
        when (kind) {
            0 -> {
                // Skips only when the composer allows it and the low two bits of changed equal 2.
                if ((changed and 3) == 2 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    val description = R1_2.s(composer, 2131952775)
                    val minWidth = e_2.a
                    val maxWidth = e_2.b
                    val sizedModifier = androidx.compose.foundation.layout.c_2.q(modifier, minWidth, 0.0f, maxWidth, 10)
                    composer.startReplaceGroup(-874813489)
                    val shouldUpdate = composer.changed(description)
                    var callback = composer.rememberedValue()
                    // The semantics callback is cached and rebuilt only when the description
                    // string changes.
                    if (shouldUpdate || callback === Composer.Empty) {
                        callback = h_2(description, 0)
                        composer.updateRememberedValue(callback)
                    }
                    val semanticsBlock = callback as Function1<*, *>
                    composer.endReplaceGroup()

                    // Semantics are chained after the size constraints via then, so both end up on
                    // the node's modifier.
                    val semanticsModifier = sizedModifier.then(I1.p_2.b(Modifier, false, semanticsBlock))
                    composer.startReplaceGroup(733328855)
                    val measurePolicy = y0.u_2.f(b1.c_2.a, true, composer, 48)
                    composer.startReplaceGroup(-1323940314)
                    val compositeKeyHash = composer.compositeKeyHashCode.hashCode()
                    val compositionLocalMap = composer.currentCompositionLocalMap
                    val factory = ComposeUiNode.Constructor
                    val materialized = y1.o0_2.j(semanticsModifier)

                    composer.startReusableNode()
                    // A new node is created only while inserting; during recomposition the
                    // existing node is reused.
                    if (composer.inserting) {
                        composer.createNode(factory)
                    } else {
                        composer.useNode()
                    }

                    Updater<ComposeUiNode>(composer).set(measurePolicy, ComposeUiNode.SetMeasurePolicy)
                    Updater<ComposeUiNode>(composer).set(compositionLocalMap, ComposeUiNode.SetResolvedCompositionLocals)
                    val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
                    // The key hash is written through a_2.u when inserting or when the remembered
                    // value differs from it, so an unchanged node skips the write.
                    if (composer.inserting || composer.rememberedValue() != compositeKeyHash) {
                        org.bouncycastle.jcajce.provider.asymmetric.a_2.u(compositeKeyHash, composer, compositeKeyHash, setCompositeKeyHash)
                    }

                    K.C_2.s(composer, materialized, composer, 0, 2058660585)
                    content.invoke(composer, 0)

                    composer.endReplaceGroup()
                    // endNode closes the node opened by startReusableNode and must come before the
                    // enclosing replace groups end.
                    composer.endNode()
                    composer.endReplaceGroup()
                    composer.endReplaceGroup()
                }
            }

            else -> {
                // Ignores the incoming changed and passes a fixed value through
                // updateChangedFlags.
                val flags = updateChangedFlags(49)
                n3.q_2.f(modifier, content, composer, flags)
            }
        }
    }
}
