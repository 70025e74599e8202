/*
 * Implements many single-method callback interfaces in one class; each method casts the stored
 * target to the type it needs and forwards to it. Most methods ignore the kind code, but
 * onComplete and onMessage use it to pick a handler. attachCompleter drives a camera runtime
 * shutdown: it stops the coordinator, clears the holder if it was created, releases every active
 * registry entry, and completes the caller's future from a listener once the registry's close
 * future settles.
 */
package app.camera2

import android.location.Location
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.credentials.playservices.controllers.identitycredentials.signalcredentialstate.SignalCredentialStateController
import app.audio.AudioHandler
import app.callback.MessageReceiver
import app.callback.Sink
import app.concurrent.Qualifiers
import app.core2.CameraFrame
import app.core2.CameraHolder
import app.core2.CameraRuntime
import app.core2.DispatchAdapter
import app.core2.FrameListener
import app.core2.Stoppable
import app.credentials.StateController
import app.events.Emitter
import app.futures.AsyncTransform
import app.futures.Empty
import app.listenable.PendingFuture
import app.listener.PlayerListener
import app.location.LocationListener
import app.payload.Payload
import app.playback.PlaybackController
import app.player.VideoPlayer
import app.scheduling.DatabaseHolder
import app.store.DatabaseStore
import app.sync.Executable
import app.tasks.ReleaseListener
import app.tasks.ShutdownListener
import app.util.SparseMerger
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.nimbusds.jose.shaded.gson.internal.ConstructorConstructor
import com.nimbusds.jose.shaded.gson.internal.ObjectConstructor
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.firebase.core.FlutterFirebaseCorePlugin
import io.flutter.plugins.firebase.core.GeneratedAndroidFirebaseCore
import io.flutter.plugins.imagepicker.ImagePickerApi
import io.flutter.plugins.sharedpreferences.SharedPreferencesApi
import io.flutter.plugins.sharedpreferences.SharedPreferencesAsyncApi
import io.flutter.plugins.videoplayer.VideoPlayerInstanceApi
import java.lang.reflect.Type
import kotlinx.coroutines.CompletableDeferred
import me.didit.sdk.features.document.camera.CameraManager

class MultiHandler(val target: Any?, val kind: Int) :
    FrameListener,
    MethodChannel.MethodCallHandler,
    OnCompleteListener<Any?>,
    OnSuccessListener<Any?>,
    CallbackToFutureAdapter.Resolver<Any?>,
    LocationListener,
    ObjectConstructor<Any?>,
    Executable,
    BasicMessageChannel.MessageHandler<Any?>,
    AsyncTransform,
    Stoppable,
    MessageReceiver,
    Sink {

    /**
     * Completes the target deferred with Unit, and a later call changes nothing because complete
     * returns false once the deferred has completed.
     */
    override fun onStopped() {
        @Suppress("UNCHECKED_CAST")
        (target as CompletableDeferred<Unit>).complete(Unit)
    }

    override fun accept(p1: Any?) {
        @Suppress("UNCHECKED_CAST")
        (target as Emitter<Payload>).emit(p1 as Payload)
    }

    override fun apply(p1: Any?): PendingFuture {
        p1 as Void?

        return (target as PlaybackController).delegate.nextFuture()
    }

    override fun onFrame(p1: CameraFrame) {
        CameraManager.analyzeFrame(target as CameraManager, p1)
    }

    /**
     * Each location update is converted to a map and sent as a success event on the Flutter event
     * sink.
     */
    override fun onLocation(location: Location) {
        (target as EventChannel.EventSink).success(SparseMerger.toMap(location))
    }

    override fun construct(): Any? =
        ConstructorConstructor.d(target as Type)

    /**
     * Runs both statements in one transaction, deleting the dropped-event rows and setting the
     * last metrics upload time to the store clock's current time. If the transaction is not marked
     * successful, endTransaction rolls both statements back.
     */
    override fun execute(): Any? {
        val databaseStore = (target as DatabaseHolder).store as DatabaseStore
        val database = databaseStore.getDatabase()

        database.beginTransaction()
        try {
            database.compileStatement("DELETE FROM log_event_dropped").execute()
            database.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=${databaseStore.clock.getTime()}")
                .execute()
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }

        return null
    }

    override fun invoke(p1: Any?) {
        val player = target as VideoPlayer
        val listener = p1 as PlayerListener
        listener.onPlaybackSuppressionReasonChanged(player.playbackSuppressionReason)
    }

    override fun attachCompleter(completer: CallbackToFutureAdapter.Completer<Any?>): Any? {
        val runtime = target as CameraRuntime

        runtime.coordinator.shutdown()

        // Checking isInitialized keeps shutdown from creating the holder just to clear it.
        if (runtime.holderLazy.isInitialized()) {
            val holder = (runtime.holderLazy.value) as CameraHolder
            // Under the holder's lock the listener is disabled, the entries are dropped and
            // currentValue is reset to -1, so no reader sees a half-cleared holder.
            synchronized(holder.lock) {
                holder.eventListener.disable()
                holder.entries.clear()
                holder.currentValue = -1
            }
        }

        val registry = runtime.registry
        val stateFuture: PendingFuture = synchronized(registry.lock) {
            // With nothing active, any existing close future is reused, and Empty.immediate is
            // used otherwise.
            if (registry.active.isEmpty()) {
                registry.closeFuture ?: Empty.immediate
            } else {
                // The close future is created once and stored, so repeated shutdowns share it.
                val future = registry.closeFuture ?: Qualifiers.getFuture(DispatchAdapter(registry, 2))
                    .also { registry.closeFuture = it }
                // Active entries move to the releasing set before their release starts, and each
                // release result gets a listener on the shared executor. Clearing active
                // afterwards means a later call sees an empty registry.
                registry.releasing.addAll(registry.active.values)
                registry.active.values.forEach {
                    it.release().addListener(ReleaseListener(5, registry, it), SparseMerger.executor())
                }
                registry.active.clear()
                future
            }
        }

        // The completer goes to a listener that runs on the runtime's executor when stateFuture
        // finishes, and the returned string only labels the future.
        stateFuture.addListener(ShutdownListener(3, runtime, completer), runtime.executor)
        return "CameraX shutdownInternal"
    }

    /**
     * Kind 2 closes the barcode scanner whatever the task's outcome, while other kinds pass the
     * target and the task to FlutterFirebaseCorePlugin.o.
     */
    override fun onComplete(task: Task<Any?>) =
        when (kind) {
            2 -> (target as BarcodeScanner).close()
            else -> FlutterFirebaseCorePlugin.o(target as GeneratedAndroidFirebaseCore.Result<Any?>, task)
        }

    /**
     * Kinds 9 to 11 route the channel message to the image picker, shared preferences or async
     * shared preferences APIs, and any other kind goes to the video player API.
     */
    override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply<Any?>) =
        when (kind) {
            9 -> ImagePickerApi.d(target as ImagePickerApi, message, reply)
            10 -> SharedPreferencesApi.h(target as SharedPreferencesApi, message, reply)
            11 -> SharedPreferencesAsyncApi.n(target as SharedPreferencesAsyncApi, message, reply)
            else -> VideoPlayerInstanceApi.l(target as VideoPlayerInstanceApi, message, reply)
        }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val handler = target as AudioHandler
        // Any Throwable from the handler is sent back over the channel as an error, so the caller
        // gets a reply instead of the exception escaping.
        try {
            handler.globalMethodHandler(call, result)
        } catch (e: Throwable) {
            result.error("Unexpected AndroidAudioError", e.message, e)
        }
    }

    override fun onSuccess(result: Any?) =
        SignalCredentialStateController.`$r8$lambda$8j3IRezhVACEvG39T8XlexhzcMY`(target as StateController, result)
}
