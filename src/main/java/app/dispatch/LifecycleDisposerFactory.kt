/*
 * Supplies a composition disposal strategy tied to the host view's lifecycle owner. An attached
 * view gets its disposer installed at once. A detached view gets an attach-state listener and a
 * returned function built on ref.
 */
package app.dispatch

import androidx.lifecycle.findViewTreeLifecycleOwner
import app.internal.InternalErrors
import app.node.SwitchLambda
import kotlin.coroutines.g_2
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.K_2

class LifecycleDisposerFactory : g_2, CompositionStrategy {
    companion object {
        /**
         * These are two separate instances; the class declares no state, so either behaves the
         * same.
         */
        val INSTANCE = LifecycleDisposerFactory()
        val INSTANCE_ALT = LifecycleDisposerFactory()
    }

    override fun install(view: ComposeHostView): Function0<Unit> {
        if (view.isAttachedToWindow) {
            val lifecycle = view.findViewTreeLifecycleOwner()
            if (lifecycle == null) {
                // throwIllegalState must not return, because the next line dereferences lifecycle
                // without a null check.
                InternalErrors.throwIllegalState("View tree for $view has no ViewTreeLifecycleOwner")
            }
            return FocusUtils.installDisposer(view, lifecycle.lifecycle)
        }
        // Not attached yet: wait for attachment, keeping a way to remove the listener
        val ref = K_2(0)
        val factory = UrlComparator(view, ref)
        view.addOnAttachStateChangeListener(factory)
        ref.a = SwitchAction(1, view, factory)
        return SwitchLambda(ref, 1)
    }
}
