/*
 * Adapts one stored target object to many callback interfaces. Each callback casts target to the
 * type it needs, so an instance works only for the callback that matches what it was built with,
 * and a mismatch fails with ClassCastException. The kind number matters only to onMessage, which
 * uses it to pick a Flutter API handler. The other callbacks report location errors into an event
 * sink, switch a playback controller to streaming, relay a player's playing state to a listener,
 * tie a job's completion to a completer, and build a database helper from a context.
 */
package plugin.dispatch

import android.content.Context
import androidx.concurrent.futures.k_2
import androidx.concurrent.futures.m
import androidx.credentials.playservices.controllers.identitycredentials.createpasswordcredential.CreatePasswordCredentialController
import androidx.credentials.playservices.controllers.identitycredentials.createpasswordcredential.a_2
import app.camera2.CompleterRunnable
import com.baseflow.geolocator.GeolocatorLocationService
import com.google.android.gms.tasks.OnSuccessListener
import com.nimbusds.jose.shaded.gson.internal.ConstructorConstructor
import com.nimbusds.jose.shaded.gson.internal.ObjectConstructor
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.EventChannel
import io.flutter.plugins.imagepicker.ImagePickerApi
import io.flutter.plugins.localauth.LocalAuthApi
import io.flutter.plugins.sharedpreferences.SharedPreferencesApi
import io.flutter.plugins.sharedpreferences.SharedPreferencesAsyncApi
import io.flutter.plugins.videoplayer.AndroidVideoPlayerApi
import io.flutter.plugins.videoplayer.VideoPlayerInstanceApi
import playback.PlaybackController
import playback.PlaybackMode
import kotlinx.coroutines.Job
import listener.PlayerListener
import event.MessageReceiver
import database.DatabaseConfiguration
import database.DatabaseOpenHelper
import database.DatabaseOpenHelperFactory
import framework.FrameworkOpenHelper
import transform.Transformer
import player.VideoPlayer
import location.ErrorCallback
import location.PlatformError

internal class ApiCallbackAdapter(target: Any?, kind: Int) : ErrorCallback, OnSuccessListener<Any?>,
    ObjectConstructor<Any?>, BasicMessageChannel.MessageHandler<Any?>, Transformer<Void?, Any?>,
    DatabaseOpenHelperFactory, MessageReceiver<Any?>, m {
    private val target: Any?
    private val kind: Int

    init {
        this.target = target
        this.kind = kind
    }

    /**
     * The error's string form becomes the sink's error code and its code field becomes the
     * message, with no details attached.
     */
    override fun onError(error: PlatformError) {
        val channel: EventChannel.EventSink = this.target as EventChannel.EventSink
        val _k = GeolocatorLocationService.k
        channel.error(error.toString(), error.code, null)
    }

    override fun construct(): Any? {
        return com.nimbusds.jose.shaded.gson.internal.ConstructorConstructor.n(
            this.target as Class<*>?
        )
    }

    override fun onSuccess(result: Any?) {
        CreatePasswordCredentialController.`$r8$lambda$k9mn3_nN_NIovAEe4ukv5ikC8U8`(this.target as a_2, result)
    }

    /**
     * Ignores its input and always returns null, so the mode change is its only effect.
     */
    override fun apply(input: Void?): Any? {
        val controller = this.target as PlaybackController
        controller.setMode(
            PlaybackMode.STREAMING
        )
        return null
    }

    /**
     * Reads isPlaying from the target player at call time and hands it to the listener passed as
     * arg.
     */
    override fun invoke(arg: Any?) {
        val player = target as VideoPlayer
        val listener = arg as PlayerListener
        listener.onIsPlayingChanged(
            player.isPlaying
        )
    }

    /**
     * kind picks the handler: 3 goes to ImagePickerApi, 4 to LocalAuthApi, 5 to
     * SharedPreferencesApi, 6 to SharedPreferencesAsyncApi and 7 to AndroidVideoPlayerApi. Any
     * other value, 0 or 8 included, falls through to VideoPlayerInstanceApi, and target must be an
     * instance of whichever type is chosen.
     */
    override fun onMessage(input: Any?, reply: BasicMessageChannel.Reply<Any?>) {
        val api = target
        val apiKind = kind
        if (apiKind != 3) {
            if (apiKind != 4) {
                if (apiKind != 5) {
                    if (apiKind != 6) {
                        if (apiKind != 7) {
                            VideoPlayerInstanceApi.Companion.e(api as VideoPlayerInstanceApi, input, reply)
                        } else {
                            AndroidVideoPlayerApi.Companion.d(api as AndroidVideoPlayerApi, input, reply)
                        }
                    } else {
                        SharedPreferencesAsyncApi.Companion.l(api as SharedPreferencesAsyncApi, input, reply)
                    }
                } else {
                    SharedPreferencesApi.Companion.g(api as SharedPreferencesApi, input, reply)
                }
            } else {
                LocalAuthApi.Companion.c(api as LocalAuthApi, input, reply)
            }
        } else {
            ImagePickerApi.Companion.a(api as ImagePickerApi, input, reply)
        }
    }

    /**
     * Registers a CompleterRunnable, built from the completer and 3, to run when the job
     * completes, and returns a fixed label string instead of a result.
     */
    override fun l(completer: k_2): Any {
        val job = target as Job
        job.invokeOnCompletion(
            CompleterRunnable(completer, 3)
        )
        return "Job.asListenableFuture"
    }

    /**
     * The callback is checked before the name, so a configuration missing both reports only the
     * missing callback.
     */
    override fun createDatabase(configuration: DatabaseConfiguration): DatabaseOpenHelper {
        val context = target as Context
        val name = configuration.name
        val callback = configuration.callback ?: throw IllegalArgumentException(
            "Must set a callback to create the configuration."
        )
        // An empty name is rejected just like a null one.
        if (name == null || name.isEmpty()) {
            throw IllegalArgumentException(
                "Must set a non-null database name to a configuration that uses the no backup directory."
            )
        }
        // Configuration with the no-backup directory enabled, built before the helper.
        DatabaseConfiguration(context, name, callback, true, true)
        // Both flags are fixed to true whatever the incoming configuration held.
        return FrameworkOpenHelper(
            context,
            name, callback,
            noBackUpDir = true,
            enableLocking = true
        )
    }
}
