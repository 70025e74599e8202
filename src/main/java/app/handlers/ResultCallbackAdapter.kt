/*
 * Adapts one stored target to many library callback interfaces. Each override casts target to the
 * type that callback needs and forwards its arguments to a method or helper for that type. The
 * kind field matters only in onMessage and onSuccess, where several implementations share one
 * interface, and every other override ignores it. Callers must pair kind and target consistently,
 * because a wrong target type throws ClassCastException only when the callback fires.
 */
package app.handlers

import androidx.concurrent.futures.k_2
import androidx.concurrent.futures.m
import androidx.credentials.playservices.controllers.blockstore.getrestorecredential.CredentialProviderGetRestoreCredentialController
import androidx.credentials.playservices.controllers.identityauth.createpublickeycredential.CredentialProviderCreatePublicKeyCredentialController
import androidx.credentials.playservices.controllers.identitycredentials.getcredential.GetCredentialController
import callbacks.ValueConsumer
import colorspace.ColorMath
import colorspace.DoubleTransform
import colorspace.TransferParams
import com.appsflyer.internal.AFa1tSDK
import com.appsflyer.internal.AFf1nSDK
import com.appsflyer.internal.AFf1uSDK
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.microsoft.identity.common.internal.providers.oauth2.CameraPermissionRequestHandler
import com.nimbusds.jose.shaded.gson.internal.ConstructorConstructor
import com.nimbusds.jose.shaded.gson.internal.ObjectConstructor
import decoder.TimedPayloadReader
import extractor.ExtractorHost
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugins.localauth.LocalAuthApi
import io.flutter.plugins.sharedpreferences.SharedPreferencesApi
import io.flutter.plugins.sharedpreferences.SharedPreferencesAsyncApi
import io.flutter.plugins.videoplayer.AndroidVideoPlayerApi
import io.flutter.plugins.videoplayer.VideoPlayerInstanceApi
import java.lang.reflect.Type
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.tasks.TasksKt
import lambdas.Invocable
import media.ParsableBuffer
import reader.TimedConsumer
import requests.PendingRequest
import restore.RestoreCallback
import results.ResultCallback

class ResultCallbackAdapter(@JvmField val target: Any?, @JvmField val kind: Int) : DoubleTransform,
    m,
    ObjectConstructor<Any?>, TimedConsumer, ResultCallback, AFf1uSDK,
    ValueConsumer, OnSuccessListener<Any?>, OnCompleteListener<Any?>,
    BasicMessageChannel.MessageHandler<Any?> {

    override fun consume(p0: Long, p1: ParsableBuffer?) {
        val b = target as ExtractorHost
        // Forwards the timestamp and buffer to TimedPayloadReader together with the extractor
        // host's outputs.
        TimedPayloadReader.consume(p0, p1, b.outputs)
    }

    override fun onResult(p0: Any?) {
        val b = target as CameraPermissionRequestHandler
        // The result is cast to Boolean?, so any other non-null result throws before the handler
        // runs.
        CameraPermissionRequestHandler.c(b, p0 as Boolean?)
    }

    override fun accept(p0: Any?) {
        val b = target as Invocable
        // Passes the value unchanged to the wrapped Invocable.
        b.invoke(p0)
    }

    override fun construct(): Any? {
        val type = target as Type
        // The target must be a reflective Type, which is handed to ConstructorConstructor for each
        // construction request.
        return ConstructorConstructor.g(type)
    }

    override fun onRemoteConfigUpdateFinished(p0: AFf1nSDK?) {
        val b = target as AFa1tSDK
        AFa1tSDK.e(b, p0)
    }

    @Suppress("UNCHECKED_CAST")
    override fun onComplete(task: Task<Any?>) {
        val b = target as CompletableDeferred<Any?>
        // The target must be the CompletableDeferred meant to receive this task's outcome.
        TasksKt.c(b, task)
    }

    override fun transform(p0: Double): Double {
        val b = target as TransferParams
        // Applies the stored transfer parameters to a single channel value through
        // ColorMath.applyTransfer.
        return ColorMath.applyTransfer(b, p0)
    }

    // Routes the platform channel message to the API bound for this kind
    override fun onMessage(
        message: Any?, reply: BasicMessageChannel.Reply<Any?>
    ) {
        // Kinds 8 to 11 each select a specific plugin API, and every other kind is handled as a
        // video player instance message.
        when (kind) {
            11 -> {
                val b = target as AndroidVideoPlayerApi
                AndroidVideoPlayerApi.Companion.e(b, message, reply)
            }

            10 -> {
                val b = target as SharedPreferencesAsyncApi
                SharedPreferencesAsyncApi.Companion.p(b, message, reply)
            }

            9 -> {
                val b = target as SharedPreferencesApi
                SharedPreferencesApi.Companion.i(b, message, reply)
            }

            8 -> {
                val b = target as LocalAuthApi
                LocalAuthApi.Companion.b(b, message, reply)
            }

            else -> {
                val b = target as VideoPlayerInstanceApi
                VideoPlayerInstanceApi.Companion.d(b, message, reply)
            }
        }
    }

    override fun onSuccess(p0: Any?) {
        // Kind 1 goes to the restore-credential controller and kind 3 to the public-key creation
        // controller; every other kind goes to the get-credential controller.
        when (kind) {
            1 -> {
                CredentialProviderGetRestoreCredentialController.`$r8$lambda$LBZnVkbW_B8CRzdw0L5Xdm213kE`(
                    this.target as RestoreCallback,
                    p0
                )
            }

            3 -> {
                CredentialProviderCreatePublicKeyCredentialController.`$r8$lambda$9s975gPjMQzn4uXzSUk4O9I2hKI`(
                    this.target as androidx.credentials.playservices.controllers.identityauth.createpublickeycredential.a_2,
                    p0
                )
            }

            else -> {
                GetCredentialController.`$r8$lambda$VpJuJ2CUiiSK4UYrH3k6NDY1DmI`(
                    this.target as androidx.credentials.playservices.controllers.identitycredentials.getcredential.a_2,
                    p0
                )
            }
        }
    }

    override fun l(p0: k_2?): Any {
        val b = target as PendingRequest
        // The pending request keeps the completer passed in, and the returned string is the same
        // fixed label on every call.
        b.completer = p0
        return "RequestCompleteFuture"
    }
}
