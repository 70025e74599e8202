/*
 * Routes several unrelated callbacks through a single Function1: kind picks the branch, and target
 * and arg are cast to the types that branch needs. Kind 0 posts its work to the main thread
 * through TaskRunnable kind 0, and every other branch runs at once on the calling thread.
 */
package app.bridge

import app.camera4.CompletionHolder
import app.camera4.DeferredOwner
import slots.Pool
import serialization.ClassDescriptorBuilder

import android.os.Handler
import android.os.Looper

import androidx.compose.runtime.I0_2
import androidx.compose.runtime.M0
import androidx.compose.runtime.T0_2

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugins.imagepicker.ImagePickerApi

import kotlinx.coroutines.CancellationException

import store.StateMap
import messages.ApiMessage

class SwitchFunction(
    val target: Any?,
    val kind: Int,
) : Function1<Any?, Any?> {

    /**
     * Kinds 0 to 3 return Unit and kind 4 returns a string. Any other kind, negatives included,
     * passes target as a message reply and arg as the message to ImagePickerApi.
     */
    override fun invoke(arg: Any?): Any? = when (kind) {
        0 -> {
            Handler(Looper.getMainLooper()).post(TaskRunnable(0, target, arg as String))
            Unit
        }
        1 -> {
            ((target as CompletionHolder) as DeferredOwner).deferred.complete(Unit)
            Unit
        }
        2 -> {
            val pool = target as Pool
            // Holding the pool lock makes three things one step: reading the current slot,
            // creating its StateMap if it has none, and registering that map in the owner under
            // the slot key. A missing current slot or key throws NullPointerException.
            synchronized(pool.lock) {
                val slot = pool.current!!
                val key = slot.key!!
                val index = slot.index
                var value = slot.stateMap
                if (value == null) {
                    value = StateMap()
                    slot.stateMap = value
                    slot.owner.put(key, value)
                }
                slot.record(arg, index, key, value)
            }
            Unit
        }
        3 -> {
            val recomposer = target as T0_2
            val cause = arg as Throwable?
            val cancellation = CancellationException("Recomposer effect job completed", cause)
            // If a job is held, the state first moves to ShuttingDown, then the job is cancelled
            // with a CancellationException wrapping the cause and a completion handler is
            // registered. If no job is held, the cancellation is stored and the state goes
            // straight to ShutDown.
            synchronized(recomposer.b) {
                val job = recomposer.c
                if (job != null) {
                    recomposer.t.value = M0.ShuttingDown
                    job.cancel(cancellation)
                    recomposer.q = null
                    job.invokeOnCompletion(I0_2(recomposer, cause))
                } else {
                    recomposer.d = cancellation
                    recomposer.t.value = M0.ShutDown
                }
            }
            Unit
        }
        4 -> {
            val builder = target as ClassDescriptorBuilder
            val index = arg as Int
            // Suppose element 1 is named "id" and its descriptor's serial name is "kotlin.Int":
            // index 1 then yields "id: kotlin.Int".
            builder.elementNames[index] + ": " + builder.getElementDescriptor(index).getSerialName()
        }
        else -> ImagePickerApi.Companion.c(target as BasicMessageChannel.Reply<Any?>, arg as ApiMessage)
    }

}
