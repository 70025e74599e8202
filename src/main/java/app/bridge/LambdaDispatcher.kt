/*
 * Implements a one-argument function whose behaviour is picked by an integer selector, casting the
 * captured value and the argument to the types each branch expects. Branch 0 hands a result and
 * payload to the main thread. Branches 2 and 3 register element descriptors on a builder. The
 * other branches pass the captured value and argument to static helpers and return what they
 * return.
 */
package app.bridge

import androidx.credentials.playservices.controllers.identityauth.createpublickeycredential.CredentialProviderCreatePublicKeyCredentialController
import payloads.ResultPayload
import io.flutter.plugin.common.MethodChannel

/** Runs one of several captured lambda bodies, chosen by [selector], on the captured value. */
class LambdaDispatcher(
    @JvmField val captured: Any,
    @JvmField val selector: Int,
) : Function1<Any?, Any?> {

    /**
     * Both casts in each branch are unchecked, so a selector paired with objects of other types
     * throws ClassCastException at the cast.
     */
    override operator fun invoke(p: Any?): Any? {
        when (selector) {
            0 -> {
                val result = captured as MethodChannel.Result
                val payload = p as ResultPayload
                // TaskRunner runs later on the main thread, so invoke returns before the result is
                // delivered.
                android.os.Handler(android.os.Looper.getMainLooper()).post(TaskRunner(0, result, payload))
                return Unit
            }
            1 -> {
                val controller = captured as CredentialProviderCreatePublicKeyCredentialController
                val exception = p as androidx.credentials.exceptions.CreateCredentialException
                return CredentialProviderCreatePublicKeyCredentialController.`$r8$lambda$hFe_9y1VyKDgbIJEMfGGnLnEIuE`(controller, exception)
            }
            2 -> {
                val serializer = captured as serialization.ObjectSerializer
                val builder = p as descriptors.CameraConfigBuilder
                // Elements are added in the map's iteration order, and an empty map adds none.
                for ((key, value) in serializer.elements) {
                    builder.element(key, (value as serialization.ElementSerializer).descriptor())
                }
                return Unit
            }
            3 -> {
                val tuple = captured as tuples.TripleHolder
                val builder = p as descriptors.CameraConfigBuilder
                // The keys are fixed, so the builder always gets exactly three elements, in the
                // order first, second, third.
                builder.element("first", tuple.first.descriptor())
                builder.element("second", tuple.second.descriptor())
                builder.element("third", tuple.third.descriptor())
                return Unit
            }
            4 -> {
                val wrapper = captured as io.flutter.plugin.common.BasicMessageChannel.Reply<*>
                val response = p as messages.ApiMessage
                return io.flutter.plugins.imagepicker.ImagePickerApi.f(wrapper, response)
            }
            5 -> {
                val ch = captured as kotlinx.coroutines.channels.ReceiveChannel<*>
                val exc = p as Throwable
                return kotlinx.coroutines.channels.a(ch, exc)
            }
            else -> {
                val ctor = captured as java.lang.reflect.Constructor<*>
                val e = p as Throwable
                return kotlinx.coroutines.internal.c(ctor, e)
            }
        }
    }
}
