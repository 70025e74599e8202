/*
 * Adapts several unrelated callbacks to one Function1. It picks the behaviour by kind and casts
 * target to the type that branch needs, so a target that does not match its kind fails with
 * ClassCastException. Kind 0 tears down a CameraController: it marks the controller closed under
 * its own lock, removes it from its pool under the pool's lock, completes its closed signal and
 * cancels its scope. The other kinds forward target and the incoming result to a handler and
 * return whatever it returns.
 */
package app.camera4

import android.util.Log
import androidx.datastore.core.CorruptionException
import app.camera.CameraStateIdle
import com.google.firebase.datastorage.JavaDataStorage
import filters.FilterHolder
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugins.googlesignin.GoogleSignInApi
import java.lang.reflect.Constructor
import kotlinx.coroutines.cancel
import kotlinx.coroutines.internal.b
import messages.ApiMessage

class CallbackAdapter(val target: Any, val kind: Int) : Function1<Any?, Any?> {
    override fun invoke(result: Any?): Any? {
        when (this.kind) {
            0 -> {
                val controller = target as CameraController
                // The state is written while holding controller.lock, and pool.lock is taken only
                // after that block ends, so the two locks are never held at the same time.
                synchronized(controller.lock) {
                    controller.state = CameraStateIdle.CLOSED
                    Log.d("CXCP", "$controller is closed")
                }

                val pool = controller.pool
                Log.d("CXCP", "$controller finalized")
                synchronized(pool.lock) {
                    pool.controllers.remove(controller)
                }
                controller.closedSignal.complete(Unit)
                controller.scope.cancel()
                return Unit
            }
            1 -> {
                val holder = this.target as FilterHolder
                val callback = holder.callback
                // With no callback set, kind 1 answers true.
                if (callback != null) {
                    return callback.handle(result)
                }
                return true
            }
            2 -> {
                val dataStorage = this.target as JavaDataStorage
                val corruption = result as CorruptionException?
                return JavaDataStorage.b(dataStorage, corruption)
            }
            3 -> {
                val reply = this.target as BasicMessageChannel.Reply
                val response = result as ApiMessage?
                return GoogleSignInApi.k(reply, response)
            }
            else -> {
                val constructor = this.target as Constructor<*>
                val error = result as Throwable
                return b(constructor, error)
            }
        }
    }
}
