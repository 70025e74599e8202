/*
 * Bundles a few actions that need two values into one Function0: kind picks the branch, target is
 * the receiver and argument is the extra input, each cast to the type the branch needs. The
 * branches handle a motion event on a host view, remove a detach listener from a container, launch
 * the sheet state task in a coroutine scope and build a type for a built-ins customizer. The
 * fallback reads a focus target's current state.
 */
package app.dispatch

import android.view.MotionEvent
import descriptors.ClassFactory
import focus.FocusTarget
import jvmbuiltins.BuiltInsCustomizer
import jvmbuiltins.JvmBuiltInsPaths
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda
import sheet.SheetState
import sheet.SheetStateTask
import storage.StorageManager

class MultiTaskFunction(val kind: Int, val target: Any?, val argument: Any?) :
    Lambda<Any?>(0), Function0<Any?> {
    override fun invoke(): Any? =
        when (kind) {
    // Returns whatever the host view's motion-event handler returns.
    0 -> HostView.handleMotionEvent(target as HostView, argument as MotionEvent)
    1 -> {
        (target as ContainerView).removeOnAttachStateChangeListener(argument as DetachListener)
        Unit
    }
    2 -> {
        val persistentCollectionIterator = target as SheetState
        if (true) {
            (argument as CoroutineScope).launch(
                block = SheetStateTask(persistentCollectionIterator, null) as suspend CoroutineScope.() -> Unit,
            )
        }
        Unit
    }
    3 -> {
        val moduleDescriptor = target as BuiltInsCustomizer
        // The same owner module is used for the lookup and for the ClassFactory built with the
        // storage manager, and the result is turned into a type.
        org.slf4j.helpers.k_2.S(
            moduleDescriptor.settings().ownerModule,
            JvmBuiltInsPaths.packageName,
            ClassFactory(
                argument as StorageManager,
                moduleDescriptor.settings().ownerModule,
            ),
        )
            .toType()
    }
    else -> {
        (target as kotlin.jvm.internal.K_2).a = (argument as FocusTarget).currentState()
        Unit
    }
        }
}
