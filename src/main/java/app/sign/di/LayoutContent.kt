/*
 * Emits composable content in one of two ways, chosen by mode. With mode 0 it wraps the content in
 * one layout node whose measure policy comes from BoxMeasurer. With any other mode it calls the
 * content directly. Both paths skip recomposition when the change flags and the composer allow it.
 */
package app.sign.di

import alignment.AlignmentFactory
import androidx.compose.runtime.Composer
import androidx.compose.runtime.SkippableUpdater
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.ComposeUiNode
import boxlayout.BoxMeasurer
import modifiers.ModifierNodeApplier

class LayoutContent(private val content: ComposableLambda, private val mode: Int) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, _changed: Int) {
        when (mode) {
            0 -> {
                // When the masked change bits equal 2 and the composer is skipping, skipToGroupEnd
                // keeps the earlier output instead of emitting the node again.
                if ((_changed and 3) == 2 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    val modifier = androidx.compose.foundation.layout.c_2.d(Modifier, 1f)
                    // This group and the two started later must be closed in reverse order by the
                    // three endReplaceableGroup calls below, with endNode between them, or the
                    // composition's group structure no longer matches.
                    composer.startReplaceableGroup(733328855)
                    val measurePolicy = BoxMeasurer.measurePolicy(AlignmentFactory.contentAlignment, false, composer, 6)
                    composer.startReplaceableGroup(-1323940314)
                    val compositeKeyHash = composer.compoundKeyHash
                    val localMap = composer.currentCompositionLocalMap
                    val factory = ComposeUiNode.Constructor
                    val materializer = ModifierNodeApplier.materializerOf(modifier)
                    composer.startReusableNode()
                    // A new node is created only while inserting. On recomposition the existing
                    // node is reused through useNode.
                    if (composer.inserting) {
                        composer.createNode(factory)
                    } else {
                        composer.useNode()
                    }
                    Updater<ComposeUiNode>(composer).set(measurePolicy, ComposeUiNode.SetMeasurePolicy)
                    Updater<ComposeUiNode>(composer).set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
                    val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
                    // The key hash is written to the node only when inserting or when it differs
                    // from the remembered value, so an unchanged hash causes no extra apply.
                    if (composer.inserting || composer.rememberedValue() != compositeKeyHash) {
                        composer.updateRememberedValue(compositeKeyHash)
                        composer.apply(compositeKeyHash, setCompositeKeyHash)
                    }
                    materializer.invoke(SkippableUpdater<ComposeUiNode>(composer), composer, 0)
                    composer.startReplaceableGroup(2058660585)
                    content.invoke(composer, 0)
                    composer.endReplaceableGroup()
                    composer.endNode()
                    composer.endReplaceableGroup()
                    composer.endReplaceableGroup()
                }
            }

            else -> {
                if ((_changed and 0xB) == 2 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    content.invoke(composer, 0)
                }
            }
        }
    }
}
