/*
 * Packs many small callbacks into one two-argument function, with the integer kind choosing the
 * branch in invoke. Kinds 0–4 and 7 treat the first argument as a composer and the second as a
 * change mask. Kind 5 forwards both arguments to a captured function. Kind 6 starts a controller's
 * enter handling. Kind 8 and any other value run a measuring pass with the second argument read as
 * a Float. The captured object must have the type its branch casts to, or invoke throws
 * ClassCastException.
 */
package app.compose.layout

import androidx.compose.foundation.layout.LayoutWeightElement
import androidx.compose.runtime.A1_2
import androidx.compose.runtime.B_2
import androidx.compose.runtime.m
import androidx.compose.runtime.n0_2
import androidx.compose.runtime.r_2
import app.box.BoxPolicies
import app.composeutil.ComposeCalls
import app.data.PanelData
import app.engine.Controller
import app.fsm.EnterScope
import app.fsm.Transition
import app.lists.ListViews
import app.material.Texts
import app.modifier.Alignments
import app.node.UiNodeOps
import app.panels.PanelViews
import app.placement.LayoutHelpers
import app.placement.MeasurableItem
import app.placement.MeasuredItem
import app.placement.PlaceScope
import app.screenmodel.ScreenState
import app.screens.ScreenContent
import app.textfield.FieldState
import kotlin.jvm.internal.t_2

// kind 별로 다른 콘텐츠/측정 람다를 하나의 Function2 로 묶는다.
class ContentLambda : t_2<Any?>, Function2<Any?, Any?, Any?> {
    /**
     * Chosen once at construction and never changed. Any value above 8 falls into the same branch
     * as 9.
     */
    @JvmField
    val kind: Int
    /**
     * Holds a different type per kind, for example a FieldState for kind 0, a PanelData for 1 and
     * an array of measured items for 8.
     */
    @JvmField
    val captured: Any?

    constructor(slot: Int, kind: Int, captured: Any?) : super(2) {
        // The slot argument is not stored, so two instances that differ only in slot behave the
        // same.
        this.kind = kind
        this.captured = captured
    }

    @Suppress("UNCHECKED_CAST")
    override operator fun invoke(first: Any?, second: Any?): Any? {
        when (kind) {
            // Kinds 0, 1, 2 and 7 all ignore the incoming mask and pass a fixed B_2.z value: 1 for
            // the text field handles and 9 for the others.
            0 -> {
                val composer = first as m
                (second as Number).toInt()
                TextFieldHandles.render(captured as FieldState, composer, B_2.z(1))
                return Unit
            }
            1 -> {
                val composer = first as m
                (second as Number).toInt()
                PanelViews.panel(captured as PanelData, composer, B_2.z(9))
                return Unit
            }
            2 -> {
                val composer = first as m
                (second as Number).toInt()
                ListViews.list(captured as ArrayList<*>, composer, B_2.z(9))
                return Unit
            }
            // Shows the captured state's string only when it contains a non-whitespace character.
            // For example, "  " shows nothing and " a" shows the text.
            3 -> {
                val composer = first as m
                val changed = (second as Number).toInt()
                val text: A1_2<*> = captured as n0_2<*>
                // With mask 6, the low two bits are 2, so when composer.F() returns true the
                // branch only calls W(). With mask 1 or 3 it always goes on to the text check.
                if (changed and 3 == 2 && (composer as r_2).F()) {
                    composer.W()
                } else if (!(text.value as CharSequence).isBlank()) {
                    Texts.text(text.value as String, null, 0L, 0L, null, 0L, null, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
                }
                return Unit
            }
            // Uses the same mask test as kind 3 before doing any node work.
            4 -> {
                val composer = first as m
                val changed = (second as Number).toInt()
                val zero = 0
                if (changed and 3 == 2 && (composer as r_2).F()) {
                    composer.W()
                } else {
                    if (!(1.0f > 0.0)) {
                        throw IllegalArgumentException("invalid weight 1.0; must be greater than zero")
                    }
                    // weight 1.0 의 Box 노드를 만들고 그 안에서 content 를 호출한다.
                    val element = LayoutWeightElement(true, 1.0f)
                    val content = captured as Function2<Any?, Any?, Any?>
                    val box = composer as r_2
                    // The keys 733328855 and -1323940314 are passed as given, in this order,
                    // before the node is set up.
                    box.d0(733328855)
                    val policy = BoxPolicies.rememberPolicy(Alignments.DEFAULT, false, box, 0)
                    box.d0(-1323940314)
                    val hashCode = box.T.hashCode()
                    val locals = box.l()
                    val factory = UiNodeOps.create
                    val nodeContent = LayoutHelpers.modifierContent(element)
                    box.g0()
                    // When box.S is true a node is made with UiNodeOps.create. Otherwise q0() is
                    // called, so an existing node is reused rather than rebuilt.
                    if (box.S) {
                        box.k(factory)
                    } else {
                        box.q0()
                    }
                    B_2.w(box, policy, UiNodeOps.setPolicy)
                    B_2.w(box, locals, UiNodeOps.setLocals)
                    val setKeyHash = UiNodeOps.setKeyHash
                    // The key hash is written on creation or when the value stored by Q() differs
                    // from the current one, and is skipped otherwise.
                    if (box.S || box.Q() != hashCode) {
                        org.bouncycastle.jcajce.provider.asymmetric.a_2.u(hashCode, box, hashCode, setKeyHash)
                    }
                    ComposeCalls.applyContent(box, nodeContent, box, zero, 2058660585)
                    content.invoke(box, zero)
                    // These four q calls run only after content.invoke, so everything content
                    // emits lies between the opening d0/g0 calls above and this closing sequence.
                    box.q(false)
                    box.q(true)
                    box.q(false)
                    box.q(false)
                }
                return Unit
            }
            5 -> {
                // The !! operators make a null state or cause throw NullPointerException before
                // the captured function runs.
                val state = first!!
                val cause = second!!
                (captured as Function2<Any?, Any?, Any?>).invoke(state, cause)
                return Unit
            }
            6 -> {
                // Both casts only check the argument types. The controller's handleEnter receives
                // neither argument.
                first as EnterScope
                second as Transition
                Controller.handleEnter(captured as Controller)
                return Unit
            }
            7 -> {
                val composer = first as m
                (second as Number).toInt()
                ScreenContent.show(captured as ScreenState, composer, B_2.z(9))
                return Unit
            }
            // Kind 8 passes true and an array of MeasuredItem, while every other unmatched kind
            // passes false and an array of MeasurableItem. The same measureAlong call is used for
            // both.
            8 -> {
                val scope = first as PlaceScope
                val size = (second as Number).toFloat()
                return LayoutHelpers.measureAlong(scope, true, captured as Array<MeasuredItem>, size)
            }
            else -> {
                val scope = first as PlaceScope
                val size = (second as Number).toFloat()
                return LayoutHelpers.measureAlong(scope, false, captured as Array<MeasurableItem>, size)
            }
        }
    }

    /**
     * Behaves like the three-argument constructor without a slot.
     */
    constructor(captured: Any?, kind: Int) : super(2) {
        this.kind = kind
        this.captured = captured
    }

    /**
     * Always yields kind 5. The cast means a Function2 that is not also a t_2 throws
     * ClassCastException here rather than later in invoke.
     */
    constructor(function: Function2<*, *, *>) : super(2) {
        kind = 5
        captured = function as t_2<*>
    }
}
