/*
 * Bundles an integer code with two untyped arguments so that one of many unrelated callbacks can
 * be queued as a single Runnable and run later. run() switches on the code, casts both stored
 * arguments to the types that branch expects and forwards them to the matching handler. The code
 * must agree with the arguments given at construction: a mismatch shows up only when run() casts,
 * as a ClassCastException. The photo path chains two instances, since code 3 finishes a request
 * and then posts a code 4 instance to the session's executor.
 */
package app.camera2

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.metrics.NetworkEvent
import android.util.Log
import android.util.LongSparseArray
import android.view.Surface
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.playservices.CredentialProviderPlayServicesImpl
import androidx.credentials.playservices.controllers.identityauth.beginsignin.CredentialProviderBeginSignInController
import androidx.credentials.playservices.controllers.identityauth.createpassword.CredentialProviderCreatePasswordController
import androidx.credentials.playservices.controllers.identityauth.createpublickeycredential.CredentialProviderCreatePublicKeyCredentialController
import androidx.credentials.playservices.controllers.identitycredentials.createpublickeycredential.CreatePublicKeyCredentialController
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.P0_2
import androidx.fragment.app.o_2
import app.audio.AudioRouteFactory
import app.audio.AudioRouteInfo
import app.audio.AudioRouteManager
import app.audio.AudioRouteState
import app.bridge.BarcodeSink
import app.callbacks.CallbackDispatcher
import app.camera5.WorkGenerationalId
import app.collections.SparseDataMap
import app.core2.CapturedImage
import app.core2.SurfaceEvent
import app.dispatch.AudioHost
import app.events.EventSinkHolder
import app.imaging.CaptureSession
import app.imaging.PhotoRequest
import app.logging.DebugFlags
import app.metrics.NetworkReporter
import app.requests.Request2
import app.routing.AudioRouteUpdate
import app.sparse.SparseMerger
import app.tasks2.TaskRunnable
import app.threads.Tracer
import app.util.ConsumerCallback
import app.util.Preconditions
import app.work.ResultDispatcher
import camera.compat.CredentialCallback
import camera.compat.CredentialResult
import com.appsflyer.internal.AFj1xSDK
import com.google.android.gms.tasks.TaskCompletionSource
import io.flutter.plugins.firebase.core.FlutterFirebaseCorePlugin
import java.io.InputStream
import java.util.Objects
import java.util.concurrent.CountDownLatch
import me.didit.sdk.features.face.webview.`ActiveLivenessWebViewKt$ActiveLivenessWebView$webView$1$1$2`
import org.apache.tika.parser.external.ExternalParser

/**
 * Runs one of several deferred actions, selected by [type], on the two stored arguments.
 */
class ActionRunnable : Runnable {
    /**
     * All three fields are assigned once in a constructor and never change, so an instance always
     * performs the same action on the same arguments.
     */
    val second: Any?
    val first: Any?
    val type: Int

    override fun run() {
        // Codes 0 to 19 each have a branch; any other value, such as 20 or -1, falls through to
        // the audio route branch at the end.
        when (this.type) {
            0 -> {
                (this.first as CallbackDispatcher).dispatch(
                    RequestConverter.convert(
                        second as Request2
                    )
                )
            }
            1 -> {
                val barcodeSink = this.first as BarcodeSink
                val message = second as String
                // If the holder has no sink, the safe call skips it and the error message is
                // dropped without any report.
                barcodeSink.sink?.error("MOBILE_SCANNER_BARCODE_ERROR", message, null)
            }

            14 -> FlutterFirebaseCorePlugin.l(
                this.first as FlutterFirebaseCorePlugin,
                second as TaskCompletionSource<*>
            )

            10 -> CreatePublicKeyCredentialController.`$r8$lambda$87J9bQWIR7JRQRUDAAURv25N6wY`(
                this.first as CreatePublicKeyCredentialController,
                second as CredentialResult
            )

            17 -> ExternalParser.b(
                this.first as Process,
                second as InputStream
            )

            9 -> CredentialProviderCreatePublicKeyCredentialController.`$r8$lambda$bCd5Jy2AYJhGXNLDNqzJGx__OPo`(
                this.first as CredentialProviderCreatePublicKeyCredentialController,
                second as CreateCredentialException
            )

            15 -> `ActiveLivenessWebViewKt$ActiveLivenessWebView$webView$1$1$2`.a(
                this.first as Function2<*, *, *>,
                second as String
            )

            19 -> {
                val networkReporter = this.first as NetworkReporter
                val event = second as NetworkEvent
                networkReporter.reporter.reportNetworkEvent(event)
            }

            18 -> {
                val eventSinkHolder = this.first as EventSinkHolder
                // The second argument is forwarded unchanged, so a null stored there is sent as a
                // null success value.
                eventSinkHolder.sink.success(second)
            }

            5 -> {
                val taskRunnable = this.first as TaskRunnable
                val countDownLatch = second as CountDownLatch
                // The finally block counts the latch down even when the task throws, so a thread
                // waiting on the latch is released; the exception still propagates out of run().
                try {
                    taskRunnable.run()
                } finally {
                    countDownLatch.countDown()
                }
            }

            8 -> CredentialProviderCreatePasswordController.`$r8$lambda$rsryYGHbfBdkL822r4J2ES3qDUs`(
                this.first as CredentialProviderCreatePasswordController,
                second as CreateCredentialException
            )

            6 -> CredentialProviderPlayServicesImpl.`$r8$lambda$AS0yfz0pVQO1Ewzm5zGeHqWtm6I`(
                this.first as CredentialCallback,
                second as Exception
            )

            7 -> CredentialProviderBeginSignInController.`$r8$lambda$FSqmH0toWBBnlIPbA1fgpx8SLdQ`(
                this.first as CredentialProviderBeginSignInController,
                second as GetCredentialException
            )

            11 -> {
                val record = this.first as P0_2
                val effect = second as o_2
                // Level 2 is Log.VERBOSE, so the message is written only when verbose fragment
                // logging is on.
                if (FragmentManager.isLoggingEnabled(2)) {
                    Log.v(
                        "FragmentManager",
                        "Transition for operation $record has completed"
                    )
                }
                record.c(effect)
            }

            12 -> AFj1xSDK.a(
                this.first as AFj1xSDK,
                second as Context
            )

            4 -> {
                val captureSession = this.first as CaptureSession
                val capturedImage = second as CapturedImage
                val photoCallback = captureSession.photoCallback
                // Both checks throw NullPointerException before the callback runs, if the session
                // has no photo callback or the image is null.
                Objects.requireNonNull(photoCallback)
                Objects.requireNonNull(capturedImage)
                photoCallback.onCaptureSuccess(capturedImage)
            }

            3 -> {
                val request = this.first as PhotoRequest
                val capturedImage = second as CapturedImage
                DebugFlags.log(
                    "ProcessingRequest",
                    "onFinalResult(ImageProxy): request ID = " + request.requestId
                )
                val requestState = request.state
                Tracer.beginSection()
                // A closed request still receives the image, so it is closed here to release it
                // and no callback is made.
                if (requestState.isClosed) {
                    capturedImage.close()
                } else {
                    // The capture step must already have completed the request's future; calling
                    // this branch first throws IllegalStateException with the given message.
                    Preconditions.checkState(
                        requestState.completer.future.isDone,
                        "onImageCaptured() must be called before onFinalResult()"
                    )
                    requestState.markFinished()
                    val session = requestState.session
                    // Delivery is handed to the session's own executor as a code 4 instance, so
                    // onCaptureSuccess runs there rather than on the thread running this branch.
                    session.executor.execute(ActionRunnable(4, session, capturedImage))
                }
            }

            // 0x0002 equals 2 and 0x0010 below equals 16, so both are ordinary codes among 0 to
            // 19.
            0x0002 -> (this.first as ConsumerCallback).accept(
                SurfaceEvent(
                    4,
                    second as Surface
                )
            )

            0x0010 -> (this.first as ResultDispatcher).dispatch(
                second as WorkGenerationalId,
                false
            )

            13 -> SparseMerger.merge(
                this.first as SparseDataMap,
                second as LongSparseArray<*>
            )

            else -> {
                val update = this.first as AudioRouteUpdate
                val device = second as AudioDeviceInfo
                // Nothing happens unless the update carries a route state.
                if ((update.routeState as AudioRouteState?) != null) {
                    val info: AudioRouteInfo? =
                        ((update.host as AudioHost).manager as AudioRouteManager).routeInfo
                    // A device equal to the stored one is ignored: with device A stored, a repeat
                    // of A does nothing, while B replaces A and triggers one dispatch.
                    if (info != null &&
                        device != info.device
                    ) {
                        // The new device is stored before dispatch, so a repeated notice for the
                        // same device is skipped by the check above.
                        info.device = device
                        info.dispatch(
                            AudioRouteFactory.create(
                                info.audioManager,
                                info.routeOptions,
                                device
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * General constructor: the caller picks the code and must pass arguments of the types that
     * code's branch casts to.
     */
    constructor(
        type: Int, first: Any?, second: Any?
    ) {
        this.type = type
        this.first = first
        this.second = second
    }

    /**
     * The converter argument is not stored; the code is fixed at 0 and the request becomes the
     * second argument, which case 0 converts through the static RequestConverter.convert.
     */
    constructor(
        first: CallbackDispatcher,
        second: RequestConverter,
        third: Request2
    ) {
        this.type = 0
        this.first = first
        this.second = third
    }
}
