/*
 * Lets one captured target act as whichever callback interface the caller needs, and each method
 * casts callback to the type it expects. Only attachCompleter and onMessage read dispatch to
 * choose a target type; every other method acts the same for any code. A callback of the wrong
 * type fails with ClassCastException when the method runs.
 */
package app.core2

import androidx.concurrent.futures.CallbackToFutureAdapter
import app.lazy.scroll.DispatchLambda
import camera.PreviewSurfaceProcessor
import camera.Source
import camera.SourceListener
import capture.CaptureRequest
import com.nimbusds.jose.shaded.gson.internal.ConstructorConstructor
import com.nimbusds.jose.shaded.gson.internal.ObjectConstructor
import consumers.ValueConsumer
import curves.DoubleTransform
import curves.TransferCurve
import curves.TransferCurves
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugins.localauth.LocalAuthApi
import io.flutter.plugins.sharedpreferences.SharedPreferencesApi
import io.flutter.plugins.sharedpreferences.SharedPreferencesAsyncApi
import io.flutter.plugins.videoplayer.AndroidVideoPlayerApi
import io.flutter.plugins.videoplayer.VideoPlayerInstanceApi
import listeners.ListenerEvent
import playback.PlaybackState
import player.PlayerListener
import records.Item
import transforms.Transform

/**
 * Single callback object whose behaviour depends on [dispatch]; [callback] is the captured target.
 */
class DispatchAdapter(
    @JvmField val callback: Any,
    @JvmField val dispatch: Int,
) : SourceListener, CallbackToFutureAdapter.Resolver<Any>, ObjectConstructor<Any>, ValueConsumer,
    BasicMessageChannel.MessageHandler<Any>, DoubleTransform, Transform, ListenerEvent {

    /**
     * Counts the source as pending under the tracker's lock before handle runs, so the count
     * already includes it.
     */
    override fun onAvailable(source: Source) {
        val callback = callback as SourceTracker
        synchronized(callback.lock) { callback.pendingCount++ }
        callback.handle(source)
    }

    /**
     * Code 1 stores the completer on a capture request; any other code stores it on a preview
     * surface processor under that processor's lock. The returned string serves as the future's
     * debug tag.
     */
    override fun attachCompleter(completer: CallbackToFutureAdapter.Completer<Any>): Any? = when (dispatch) {
        1 -> {
            val callback = callback as CaptureRequest
            callback.completer = completer
            "CaptureCompleteFuture"
        }

        else -> {
            val callback = callback as PreviewSurfaceProcessor
            synchronized(callback.lock) {
                callback.completer = completer
                "CameraRepository-deinit"
            }
        }
    }

    override fun accept(obj: Any?) {
        val callback = callback as DispatchLambda
        callback.invoke(obj)
    }

    override fun transform(x: Double): Double {
        return TransferCurves.evaluate(callback as TransferCurve, x)
    }

    /**
     * Pushes the captured state's playback parameters to whichever listener is passed in.
     */
    override fun invoke(o: Any) {
        val callback = callback as PlaybackState
        (o as PlayerListener).onPlaybackParametersChanged(callback.playbackParameters)
    }

    /**
     * Only casts the value; a null or non-Item value throws.
     */
    override fun apply(value: Any?): Any? {
        return value as Item
    }

    override fun construct(): Any {
        val car = callback as String
        return ConstructorConstructor.r(car)
    }

    /**
     * Codes 7 to 10 each pick one plugin API's companion handler; any other code goes to the video
     * player instance API.
     */
    override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply<Any>) = when (dispatch) {
        7 -> LocalAuthApi.Companion.g(callback as LocalAuthApi, message, reply)
        8 -> SharedPreferencesApi.Companion.b(callback as SharedPreferencesApi, message, reply)
        9 -> SharedPreferencesAsyncApi.Companion.o(callback as SharedPreferencesAsyncApi, message, reply)
        10 -> AndroidVideoPlayerApi.Companion.f(callback as AndroidVideoPlayerApi, message, reply)
        else -> VideoPlayerInstanceApi.Companion.g(callback as VideoPlayerInstanceApi, message, reply)
    }
}
