/*
 * Packs many unrelated small callbacks into one Function1 and chooses the body by kind. Each
 * branch casts first, second and the argument to the types it expects, so a kind paired with the
 * wrong objects fails with ClassCastException at its first cast. Kinds 0, 5, 7, 9, 11 and 12
 * return computed values, and the other branches act through side effects and return Unit. Every
 * kind not matched explicitly, including negative values, falls through to the drag branch.
 */
package app.dispatch

import android.view.View
import androidx.compose.foundation.lazy.layout.c0_2
import androidx.compose.foundation.lazy.layout.d0_2
import androidx.compose.runtime.A1_2
import androidx.compose.runtime.p1_2
import animcore.AnimationEntry
import animcore.ChildTransition
import animcore.EnterSpec
import animcore.FadeSpec
import animcore.RunningAnimations
import animcore.TransitionHost
import com.valtatix.android.internal.common.modal.data.model.Wallet
import common.ListItemLambda
import composables.TrackedComposable
import contenttype.ContentTypeLambda
import contextmenu.ContextMenuScope
import contextmenu.ContextMenuState
import dbadapter.ValueAdapter
import dbcursor.RowCursor
import dbdriver.AndroidRowCursor
import geometry.Offsets
import gestures.DragEvent
import gestures.DragNode
import gestures.DragSink
import gestures.Orientation
import graphics.LayerNode
import layout.Placeable
import layout.PlacementScope
import lazygrid.GridScope
import menuactions.SelectAllItemAction
import navhost.HostNavigator
import navigation.AnimBuilder
import navigation.AnimSetup
import navigation.BackStackEntry
import navigation.DestinationSteps
import app.dispatch2.NavController
import navigation.NavDestination
import navigation.NavGraph
import navigation.NavOptionsBuilder
import navigation.PopUpToBuilder
import navigation.PopUpToSetup
import navigation.hierarchy
import paging.LoadType
import pointer.PointerChange
import selection.CutItemAction
import selection.PasteItemAction
import selection.SelectionAdjustment
import selection.SelectionManager
import text.TextRanges
import text.TextValue
import textfield.ContextMenuItem
import textfield.ContextMenuKey
import textfield.TextFieldState
import textgesture.SelectionGesture
import textinput.PasswordTransformation
import transitions.Transitions
import walletdb.WalletQueries
import walletgrid.WalletGridSingletons
import app.wallet.ui5.WalletListItemContent
import walletpage.WalletPage
import walletrows.RowMapper

/** A function object whose behaviour is selected by [kind]. */
@Suppress("UNCHECKED_CAST")
class SwitchLambda(
    val kind: Int,
    val first: Any?,
    val second: Any?,
) : Function1<Any?, Any?> {

    /**
     * Fixes kind 6, with the page as first and the wallet-info callback as second.
     */
    constructor(j: WalletPage, function: Function1<*, *>) : this(6, j, function)

    override fun invoke(p1: Any?): Any? {
        when (kind) {
            // Whether the next-focus-forward search from the view reaches the expected view.
            0 -> {
                var v = p1 as View
                val v2 = first as View
                val predicate = ViewIdPredicate(v.nextFocusForwardId, 0)
                var skipped: View? = null
                var result: View? = null

                // Searches outward from v with a predicate built from v's nextFocusForwardId,
                // passing the child already searched as skipped. Each miss moves v up one parent.
                // The loop stops on a match, on reaching first, or when the parent is not a View,
                // and the match is then compared with second by identity.
                while (run {
                        result = FocusUtils.findViewByPredicateInsideOut(v, predicate, skipped)
                        result == null && v !== v2
                    }) { val p = v.parent
                    if (p != null && p is View) {
                        skipped = v
                        v = p
                    } else break }

                return result === second
            }

            1 -> {
                val options = p1 as NavOptionsBuilder
                val navController = second as NavController
                // Both animations start at -1 before AnimSetup runs, and the resulting values are
                // copied onto the options.
                val anim = AnimBuilder()
                anim.enter = -1
                anim.exit = -1
                AnimSetup.INSTANCE.invoke(anim)
                val spec = options.builder
                spec.enterAnim = anim.enter
                spec.exitAnim = anim.exit
                val s = first as NavDestination
                // When the target is a graph and none of the entries from hierarchy(s) equals the
                // current destination's parent, the options pop up to the destination at the end
                // of the START chain from the root graph. With no current destination the
                // comparison is against null.
                if (s is NavGraph) {
                    if (hierarchy(s).none { it == navController.currentDestination?.parent }) {
                        val startId = generateSequence(navController.graph, DestinationSteps.START).last().id
                        options.popUpToId = startId
                        val popUpTo = PopUpToBuilder()
                        PopUpToSetup.INSTANCE.invoke(popUpTo)
                        options.popUpToInclusive = popUpTo.inclusive
                    }
                }
            }

            2 -> {
                // The state may be null, and the callback still receives the new value when it is.
                val s = p1 as TextValue
                val state = first as TextFieldState?
                if (state != null) {
                    (state.selectionState as p1_2<Any?>).value = s
                }
                val onSelection = second as Function1<Any?, Any?>?
                onSelection?.invoke(s)
            }

            3 -> {
                val s = p1 as PointerChange
                val gesture = first as SelectionGesture
                val pos = s.position
                val permissions = second as SelectionAdjustment
                val flow2 = gesture.manager as SelectionManager
                var handled = true
                // The selection is updated only when the manager is enabled, the text is non-empty
                // and a layout result exists. The pointer change is consumed only in that case, so
                // other handlers still see it otherwise.
                if (flow2.isEnabled() && flow2.value().annotatedText.text.length != 0 &&
                    flow2.layoutState?.layoutResult() != null
                ) {
                    gesture.updateSelection(flow2.value(), pos, false, permissions)
                } else {
                    handled = false
                }
                if (handled) s.consume()
            }

            4 -> {
                val s = p1 as ContextMenuScope
                val flow2 = first as SelectionManager
                val selectionState = flow2.editable
                // isTextField is true when the selection is collapsed, and isRoot is true when a
                // password transformation is applied.
                val isRoot = flow2.visualTransformation is PasswordTransformation
                val isTextField = TextRanges.isCollapsed(flow2.value().selection)
                val permissions = second as ContextMenuState
                // Cut needs a non-collapsed selection, editable text and no password
                // transformation. Copy drops the editable requirement.
                val canCut = !isTextField && (selectionState as p1_2<*>).value as Boolean && !isRoot
                ContextMenuScope.addItem(s, ContextMenuKey(ContextMenuItem.Cut, 0), canCut, CutItemAction(0, permissions, flow2))
                val canCopy = !isTextField && !isRoot
                ContextMenuScope.addItem(s, ContextMenuKey(ContextMenuItem.Copy, 0), canCopy, CopyItemAction(1, permissions, flow2))
                val canPaste = if ((selectionState as p1_2<*>).value as Boolean) {
                    val clipboard = flow2.clipboard
                    if (clipboard != null) {
                        (clipboard as AndroidClipboard).clipboardManager.primaryClipDescription
                            ?.hasMimeType("text/*") ?: false
                    } else {
                        false
                    }
                } else {
                    false
                }
                ContextMenuScope.addItem(s, ContextMenuKey(ContextMenuItem.Paste, 0), canPaste, PasteItemAction(0, permissions, flow2))
                // Select all is disabled once the whole text is selected. For "hello" with
                // selection 0..5, the length 5 equals the text length 5.
                val canSelectAll = TextRanges.length(flow2.value().selection) != flow2.value().annotatedText.text.length
                ContextMenuScope.addItem(s, ContextMenuKey(ContextMenuItem.SelectAll, 0), canSelectAll, SelectAllItemAction(1, permissions, flow2))
            }

            // Maps a database row to the mapper's result, decoding the adapted columns.
            5 -> {
                val r = p1 as RowCursor
                val row2 = first as RowMapper
                val cursor = r as AndroidRowCursor
                // The !! operators make columns 0–6, 8 and 10 required, and a null there throws
                // NullPointerException. Columns 7, 9, 11 and 12 may be null.
                val id = cursor.getLong(0)!!
                val firstText = cursor.getString(1)!!
                val secondText = cursor.getString(2)!!
                val thirdText = cursor.getString(3)!!
                val fourthText = cursor.getString(4)!!
                val adapters = (second as WalletQueries).adapters
                val decodedValue = (adapters.valueAdapter as ValueAdapter<Any, String>).decode(cursor.getString(5)!!)
                val fifthText = cursor.getString(6)!!
                val optionalText = cursor.getString(7)
                val sixthText = cursor.getString(8)!!
                // The metadata and extras columns are decoded only when present, and each result
                // is cast to Map.
                val metadata = cursor.getString(9)?.let {
                    (adapters.metadataAdapter as ValueAdapter<Any, String>).decode(it) as Map<*, *>
                }
                val seventhText = cursor.getString(10)!!
                val optionalLong = cursor.getLong(11)
                val extras = cursor.getString(12)
                return row2.map(
                    id, firstText, secondText, thirdText, fourthText, decodedValue, fifthText, optionalText,
                    sixthText, metadata, seventhText, optionalLong,
                    extras?.let { (adapters.extrasAdapter as ValueAdapter<Any, String>).decode(it) as Map<*, *> },
                )
            }

            // Wallet grid items, without duplicate wallet ids.
            6 -> {
                val lazyPager = p1 as GridScope
                val page = first as WalletPage
                // distinctBy keeps the first wallet for each id, so the item count passed below is
                // the deduplicated size.
                val wallets = page.wallets
                    .distinctBy { (it as Wallet).id }
                val onRequestWalletInfo = second as (Wallet) -> Unit

                lazyPager.items(
                    wallets.size,
                    ListItemLambda(wallets, 17),
                    ContentTypeLambda(1, wallets),
                    TrackedComposable(
                        true,
                        1229287273,
                        WalletListItemContent(wallets, onRequestWalletInfo)
                    ),
                )
                // Extra loading content follows the wallets only when the page is appending.
                if (page.loadType == LoadType.APPEND) GridScope.appendItems(lazyPager, 10, WalletGridSingletons.loadingItem)
            }

            7 -> {
                // Combines the enter transition built from first with a fade built from second.
                return Transitions.createEnter(first as EnterSpec, null, 2).plus(
                    Transitions.createFade(second as FadeSpec, 2)
                )
            }

            8 -> {
                val value = (second as A1_2<*>).value as Set<BackStackEntry>
                val state = (first as HostNavigator).navigatorState()
                // Every back stack entry in the held set is marked as having completed its
                // transition.
                for (entry in value) {
                    state.markTransitionComplete(entry)
                }
            }

            9 -> {
                val state = first as d0_2
                // Removes second from state.c and then returns a c0_2 tagged 0. Kinds 11 and 12
                // build the same type with tags 1 and 2.
                state.c.remove(second)
                return c0_2(0, state, second)
            }

            // Places the placeable at offset (0, 0), using the layer node's zIndex.
            10 -> PlacementScope.placeDefault(p1 as PlacementScope, first as Placeable, 0, 0, (second as LayerNode).zIndex, 4)

            11 -> {
                val running = first as RunningAnimations
                val entry = second as AnimationEntry
                // The entry is added and the running flag is set to true before the c0_2 is
                // returned.
                running.entries.add(entry)
                (running.isRunning as p1_2<Any?>).value = true
                return c0_2(1, running, entry)
            }

            12 -> {
                val host = first as TransitionHost
                val child = second as ChildTransition
                host.children.add(child)
                return c0_2(2, host, child)
            }

            else -> {
                val event = p1 as DragEvent
                val sink = first as DragSink
                val panX = second as DragNode

                // The delta is negated when the direction is reversed, and then only the component
                // matching the orientation is dispatched. A delta of (3,-5), reversed and
                // vertical, becomes (-3,5) and dispatches 5.
                val h = Offsets.times(event.delta, if (panX.reverseDirection) -1.0f else 1.0f)
                sink.dispatch(if (panX.orientation == Orientation.Vertical) Offsets.y(h) else Offsets.x(h))
            }
        }
        // Branches that do not return a value fall through to here.
        return Unit
    }
}
