/*
 * Implements a two-argument function whose behaviour is chosen by flags, with metadata holding the
 * value that branch needs. Modes 0, 4 and 7 hand metadata to a screen composable. Modes 1 to 3
 * build row layout, styled content and text, and mode 5 drives a state transition. Mode 6 feeds
 * drag deltas into a channel, and any other mode attaches slot states to a tree node. The
 * secondary constructors only reorder arguments or fix the mode.
 */
package app.wallet.ui3

import androidx.compose.runtime.B_2
import androidx.compose.runtime.Composer
import androidx.compose.runtime.l
import androidx.compose.runtime.r_2
import builder.GraphBuilder
import com.valtatix.appkit.ui.components.internal.snackbar.SnackBarEvent
import display.DisplayModel
import displayui.DisplayScreens
import geometry.PackedOffset
import gestures.DragDelta
import gestures.DragEventLoop
import gestures.DragHandler
import graph.StateBuilder
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import layout.Arrangements
import layout.RowPolicies
import layout.RowScopeImpl
import node.NodeUpdaters
import node.TreeNode
import packing.OffsetPacking
import pointer.PointerChange
import screens.WalletScreens
import semantics.SemanticsModifiers
import snackbar.SnackBarViews
import subcompose.SlotHostState
import subcompose.SlotStates
import text.StyleSpec
import theme.TextStyleProvider
import theme.TextStyles
import theme.ThemeLocals
import transitions.EventWrapper
import transitions.NextState
import transitions.TimerStart
import transitions.TimerStop
import transitions.TransitionScope
import ui.Alignments
import ui.EmptyModifier
import ui.Modifiers
import walletstate.ScreenState
import widgets.SemanticsBlock
import widgets.Texts

@Suppress("UNCHECKED_CAST")
class ContentLambda(
  @JvmField val metadata: Any?,
  @JvmField val flags: Int
) : Lambda<Any?>(2), (Any?, Any?) -> Any? {

  /**
   * The first argument is discarded, and flags and metadata are stored in the order the primary
   * constructor takes them.
   */
  constructor(ignored: Int, flags: Int, metadata: Any?) : this(metadata, flags)

  /**
   * The builder is not stored; flags is always 5, so the receiver becomes the metadata used by the
   * transition branch.
   */
  constructor(builder: GraphBuilder, receiver: StateBuilder) : this(receiver, 5)

  override fun invoke(param1: Any?, param2: Any?): Any? {
    when (flags) {
      0 -> {
        val composer = param1 as Composer
        val targetInner = metadata as ScreenState
        WalletScreens.ScreenContent(targetInner, composer, B_2.z(9))
        return Unit
      }

      1 -> {
        val currentComposer = param1 as Composer
        // When the low two bits of param2 equal 2 and F() returns true, only W() is called and no
        // layout is built.
        if (((param2 as Number).toInt() and 3) == 2 && (currentComposer as r_2).F()) {
          currentComposer.W()
          return Unit
        } else {
          val targetContent = metadata as Function3<Any?, Any?, Any?, Any?>
          val layoutModifier = EmptyModifier.INSTANCE
          val flowLayoutPolicy = RowPolicies.measurePolicy(Arrangements.start, Alignments.top, currentComposer, 0)
          val keyHash = B_2.j(currentComposer)
          val composerImpl = currentComposer as r_2
          val compositionLocals = composerImpl.l()
          val composedModifier = Modifiers.materialize(currentComposer, layoutModifier)

          val factory = NodeUpdaters.factory
          composerImpl.g0()

          if (composerImpl.S) {
            composerImpl.k(factory)
          } else {
            composerImpl.q0()
          }

          // Policy, composition locals, the key hash and the modifier are all written before the
          // row content is invoked with RowScopeImpl.INSTANCE, and q(true) is called only after
          // that content.
          B_2.w(currentComposer, flowLayoutPolicy, NodeUpdaters.setPolicy)
          B_2.w(currentComposer, compositionLocals, NodeUpdaters.setLocals)
          val setKeyHash = NodeUpdaters.setKeyHash

          // keyHash is passed to a_2.u with setKeyHash only when S is true or the value read by
          // Q() differs from keyHash.
          if (composerImpl.S || composerImpl.Q() != keyHash) {
            org.bouncycastle.jcajce.provider.asymmetric.a_2.u(keyHash, composerImpl, keyHash, setKeyHash)
          }

          B_2.w(currentComposer, composedModifier, NodeUpdaters.setModifier)
          targetContent.invoke(RowScopeImpl.INSTANCE, currentComposer, 6)
          composerImpl.q(true)
          return Unit
        }
      }

      2 -> {
        val composerRef = param1 as Composer
        if (((param2 as Number).toInt() and 3) == 2 && (composerRef as r_2).F()) {
          composerRef.W()
          return Unit
        } else {
          val localStyles = ThemeLocals.textStyles
          val currentStyles = (composerRef as r_2).j(localStyles) as TextStyles
          // The body style from the current TextStyles is copied, and the result wraps the
          // metadata content through TextStyleProvider.
          val typography = StyleSpec.copyWith(
            currentStyles.body, 0L, 0L, null, null, 0L, null, 0L, null, null, 16744447
          )
          TextStyleProvider.provide(typography, metadata as (Composer, Int) -> Unit, composerRef, 0)
          return Unit
        }
      }

      3 -> {
        val composerRef = param1 as Composer
        val changed = (param2 as Number).toInt()
        val textContent = metadata as String
        if ((changed and 3) == 2 && (composerRef as r_2).F()) {
          composerRef.W()
          return Unit
        } else {
          val styleModifier = EmptyModifier.INSTANCE
          val composerImpl = composerRef as r_2
          composerImpl.d0(1090374478)

          // Semantics block is remembered per text value
          val textChanged = composerImpl.f(textContent)
          // The SemanticsBlock is rebuilt and stored with n0 only when f(textContent) reports a
          // change or the slot holds l.b; otherwise the previously stored block is reused. This
          // happens between d0 and q(false).
          var memoizedValue = composerImpl.Q()
          if (textChanged || memoizedValue === l.b) {
            memoizedValue = SemanticsBlock(textContent, 0)
            composerImpl.n0(memoizedValue)
          }
          val semanticsBlock = memoizedValue as Function1<Any?, Any?>
          composerImpl.q(false)

          val semanticsModifier = SemanticsModifiers.semantics(styleModifier, false, semanticsBlock)
          Texts.Text(
            textContent,
            semanticsModifier,
            0L,
            0L,
            null,
            0L,
            null,
            null,
            0L,
            0,
            false,
            0,
            0,
            null,
            composerImpl,
            0,
            0,
            131068
          )
          return Unit
        }
      }

      4 -> {
        val composer = param1 as Composer
        val targetModifier = metadata as DisplayModel
        DisplayScreens.DisplayContent(targetModifier, composer, B_2.z(9))
        return Unit
      }

      5 -> {
        val act = param1 as TransitionScope
        val arg = param2 as EventWrapper
        val event = arg.event

        // Only TimerStart and TimerStop touch the timer. Cancelling holds the timer's lock, and
        // every event, including others, still ends in transitionTo with NextState.INSTANCE.
        if (event is TimerStart) {
          act.context.timer.schedule(event.value)
        } else if (event == TimerStop.INSTANCE) {
          val timer = act.context.timer
          synchronized(timer) {
            timer.task.cancel()
          }
        }

        return StateBuilder.transitionTo(metadata as StateBuilder, act, NextState.INSTANCE)
      }

      6 -> {
        val motionEvent = param1 as PointerChange
        val offset = (param2 as PackedOffset).packed
        val lambdaWrapper = metadata as DragHandler

        // Only changes accepted by the handler's filter are forwarded
        val passesCondition = (lambdaWrapper.shouldStart as Function1<Any?, Any?>).invoke(motionEvent) as Boolean
        if (passesCondition) {
          // The started flag stops a second DragEventLoop launch for the same handler. The channel
          // is created once with Int.MAX_VALUE capacity and is reused afterwards.
          if (!lambdaWrapper.started) {
            if (lambdaWrapper.channel == null) {
              lambdaWrapper.channel = Channel<Any?>(Int.MAX_VALUE)
            }
            lambdaWrapper.started = true
            lambdaWrapper.nodeScope().launch(
              block = DragEventLoop(lambdaWrapper, null) as suspend CoroutineScope.() -> Unit
            )
          }

          // The delta takes the sign of the change position on each axis
          val position = motionEvent.position
          val signX = Math.signum(PackedOffset.x(position))
          val signY = Math.signum(PackedOffset.y(position))

          // For example, position (-3, 4) and offset (2, 5) give signs (-1, 1), a scaled offset of
          // (-2, 5) and a delta of (-5, 9). An axis at zero has signum 0, so it adds nothing from
          // the offset.
          val mergeDelta = PackedOffset.plus(
            position,
            OffsetPacking.of(PackedOffset.x(offset) * signX, PackedOffset.y(offset) * signY)
          )

          val channel = lambdaWrapper.channel
          if (channel != null) {
            // The result of trySend is not checked, so a rejected delta is dropped without notice.
            channel.trySend(DragDelta(mergeDelta))
          }
        }
        return Unit
      }

      7 -> {
        val ctrlKey = param1 as Composer
        val eventPayload = metadata as SnackBarEvent
        SnackBarViews.SnackBarContent(eventPayload, ctrlKey, B_2.z(1))
        return Unit
      }

      else -> {
        val node = param1 as TreeNode
        val hostState = metadata as SlotHostState
        val policy = hostState.policy

        // Slot states are created once per node with the host's current policy and are cached on
        // the node for later calls.
        val slotStates = node.slotStates ?: run {
          val instance = SlotStates(node, policy)
          node.slotStates = instance
          instance
        }

        hostState.current = slotStates
        hostState.state().disposeUnused()

        val states = hostState.state()
        // Only a changed policy leads to trim(false) and a remeasure of the root; with the same
        // policy instance the states are left as they are.
        if (states.policy !== policy) {
          states.policy = policy
          states.trim(false)
          TreeNode.requestRemeasure(states.root, false, 7)
        }
        return Unit
      }
    }
  }
}
