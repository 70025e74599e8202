/*
 * Runs one composable body chosen by an integer kind. Kind 0 forwards to ModalNavigation. Kind 1
 * lays out a remembered LazyColumnItemRenderer in a subcompose layout. Any other kind emits a
 * top-aligned, horizontally centered column inside a vertically scrolling modifier. invoke casts
 * owner, extra and content to the types its branch expects, so they must match the kind.
 */
package app.dispatch

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.runtime.Composer
import androidx.compose.runtime.SkippableUpdater
import androidx.compose.runtime.Updater
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.core.ComposableSlot
import app.core.ComposeNode
import app.core.ComposeNodeHelper
import app.core.ComposeNodeInfo
import app.core.Owner
import app.dimens.LayoutDimensions
import app.lazy.scroll.LazyColumnItemRenderer
import app.scroll.ScrollModifiers
import app.state.ScrollPosition

class ContentLambda : Function2<Composer, Int, Unit> {
    /**
     * Selects the branch in invoke. The second constructor always sets 0, and every value other
     * than 0 and 1 falls to the column branch.
     */
    val kind: Int
    val owner: Any?
    val extra: Any?
    val content: Function2<Composer, Int, Unit>?

    constructor(kind: Int, content: ComposableSlot, owner: Any?, extra: Any?) {
        this.kind = kind
        this.owner = owner
        this.extra = extra
        this.content = content
    }

    /**
     * Builds the kind-0 form. The changed argument is not stored; invoke passes
     * updateChangedFlags(1) in its place.
     */
    constructor(owner: Owner, uriHandler: AudioRouteUpdate, content: Function2<Composer, Int, Unit>, changed: Int) {
        this.kind = 0
        this.owner = owner
        this.extra = uriHandler
        this.content = content
    }

    override fun invoke(p1: Composer, p2: Int) {
        val composer = p1
        val changed = p2
        when (kind) {
            0 -> {
                ModalNavigation(
                    owner as Owner,
                    extra as AudioRouteUpdate?,
                    content,
                    composer,
                    updateChangedFlags(1)
                )
            }
            1 -> {
                // the lowest two bits of the changed flags tell whether this group may be skipped
                if ((changed and 3) != 2 || !composer.skipping) {
                    val modifier = androidx.compose.foundation.layout.c_2.d(Modifier, 1.0f)
                    val block = content as ComposableSlot?
                    val startParam = extra as ComposableSlot?
                    val endSlot = owner as ComposableSlot?
                    val lambda = composer.changed(endSlot) or composer.changed(startParam) or composer.changed(block)
                    var value = composer.rememberedValue()
                    // The renderer is rebuilt only when a slot differs from the last composition
                    // or nothing is remembered yet. Three unchanged slots keep the prior renderer
                    // instance.
                    if (lambda || value == Composer.Empty) {
                        value = LazyColumnItemRenderer(endSlot, startParam, block, 1)
                        composer.updateRememberedValue(value)
                    }
                    ComposeNodeHelper.subcomposeLayout(modifier, value as Function2<Composer, Int, Unit>, composer, 6)
                } else {
                    // When the flags equal 2 and the composer is skipping, the group is left as
                    // last composed.
                    composer.skipToGroupEnd()
                }
            }
            else -> {
                if ((changed and 3) != 2 || !composer.skipping) {
                    val modifier = ScrollModifiers.verticalScroll(
                        androidx.compose.foundation.layout.a_2.q(
                            androidx.compose.foundation.layout.a_2.n(owner as Modifier, 0.0f, LayoutDimensions.verticalPadding, 1),
                            IntrinsicSize.Max
                        ),
                        extra as ScrollPosition
                    )
                    val block = content as ComposableSlot
                    // column layout node, expanded inline
                    composer.startReplaceableGroup(-483455358)
                    val layoutPolicy = columnMeasurePolicy(Arrangement.Top, Alignment.CenterHorizontally, composer, 0)
                    composer.startReplaceableGroup(-1323940314)
                    val hash = composer.compositeKeyHashCode.hashCode()
                    val local = composer.currentCompositionLocalMap
                    val factory = ComposeNodeInfo.factory
                    val modifierValue = ComposeNodeHelper.modifierNode(modifier)
                    composer.startReusableNode()
                    // A node is created only while inserting new content; on recomposition the
                    // existing node is reused.
                    if (composer.inserting) {
                        composer.createNode(factory)
                    } else {
                        composer.useNode()
                    }
                    Updater<ComposeNode>(composer).set(layoutPolicy, ComposeNodeInfo.setMeasurePolicy)
                    Updater<ComposeNode>(composer).set(local, ComposeNodeInfo.setCompositionLocalMap)
                    val keyHash = ComposeNodeInfo.setCompositeKeyHash
                    // The key hash is re-applied only on insertion or when it differs from the
                    // remembered value, so an unchanged hash costs no node update.
                    if (composer.inserting || composer.rememberedValue() != hash) {
                        composer.updateRememberedValue(hash)
                        composer.apply(hash, keyHash)
                    }
                    val skippable = SkippableUpdater<ComposeNode>(composer)
                    modifierValue.invoke(skippable, composer, 0)
                    composer.startReplaceableGroup(2058660585)
                    // The slot runs inside the column node with ColumnScopeInstance as receiver,
                    // so whatever it emits becomes the column's children.
                    block.invoke(ColumnScopeInstance, composer, 6)
                    composer.endReplaceableGroup()
                    composer.endNode()
                    composer.endReplaceableGroup()
                    composer.endReplaceableGroup()
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
    }
}
