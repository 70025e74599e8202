/*
 * Runs one of several unrelated deferred jobs picked by kind, where each branch reads target and
 * argument as one fixed pair of types and performs a single step with them when the runnable is
 * executed. The casts inside each branch are the only type checks, so a kind paired with the wrong
 * objects fails with ClassCastException in run, not at construction. Most branches forward
 * straight to another object's method. The longer ones turn a scanner exception into a Flutter
 * error reply, convert a postview packet to a bitmap, hold an NFC connection until it drops, and
 * classify the active network for a connectivity watcher.
 */
package app.handlers2

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.nfc.tech.IsoDep
import android.os.Build
import android.telephony.TelephonyManager
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.playservices.CredentialProviderPlayServicesImpl
import androidx.credentials.playservices.controllers.blockstore.createrestorecredential.CredentialProviderCreateRestoreCredentialController
import androidx.credentials.playservices.controllers.identitycredentials.createdigitalcredential.CreateDigitalCredentialController
import app.bridge.WakeLockTask
import app.camera.Request2
import app.camera.RequestHandler
import app.core2.StateUpdate
import app.core2.Subscription
import app.core2.SurfaceSupplier
import app.diagnostics.DebugFlags
import app.eventdata.Request2 as DispatchRequest
import app.events.Dispatcher
import app.imaging.ImagePacket
import app.keys.SparseMerger
import app.media.ConnectivityCheck
import app.media.ConnectivityWatcher
import app.media.TelephonyListener
import app.nfc.Opener
import app.processing.InputPacket
import app.processing.InputPacketProcessor
import app.util.ConsumerCallback
import camera.compat.CredentialCallback
import camera.compat.CredentialResult
import com.appsflyer.internal.AFj1rSDK
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.messaging.FirebaseMessaging
import dev.steenbakker.mobile_scanner.AlreadyStarted
import dev.steenbakker.mobile_scanner.CameraError
import dev.steenbakker.mobile_scanner.NoCamera
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingPlugin
import java.io.IOException
import kotlin.jvm.internal.K_2
import y2.e_2

/**
 * kind selects the branch in run, and target and argument are stored untyped and only interpreted
 * there, so all three must be supplied as a matching set; any kind above 13 is treated as a
 * consumer receiving a state update.
 */
class DeferredAction(
    @JvmField val kind: Int,
    @JvmField val target: Any?,
    @JvmField val argument: Any?
) : Runnable {

    override fun run() {
        when (kind) {
            0 -> {
                val loader = target as UriLoader
                val uri = argument as Uri
                // The loading flag is cleared before load is called, so it is already false when
                // load begins with the new uri.
                loader.loading = false
                loader.load(uri)
            }
            1 -> (target as RequestHandler).handle(argument as Request2)
            2 -> {
                val e = target as Exception
                val result = argument as MethodChannel.Result

                // Each of the three known scanner exception types gets its own error code and
                // message, and any other exception gets the generic code; every path replies
                // through result.error exactly once with null details.
                when (e) {
                    is AlreadyStarted -> result.error(
                        "MOBILE_SCANNER_ALREADY_STARTED_ERROR",
                        "The scanner was already started.",
                        null,
                    )

                    is CameraError -> result.error(
                        "MOBILE_SCANNER_CAMERA_ERROR",
                        "An error occurred when opening the camera.",
                        null,
                    )

                    is NoCamera -> result.error(
                        "MOBILE_SCANNER_NO_CAMERA_ERROR",
                        "No cameras available.",
                        null,
                    )

                    else -> result.error(
                        "MOBILE_SCANNER_GENERIC_ERROR",
                        "An unknown error occurred.",
                        null,
                    )
                }
            }
            // Forwards the callback and result to a static helper on the restore-credential
            // controller.
            3 -> CredentialProviderCreateRestoreCredentialController.`$r8$lambda$iBaXXDfBoOTZ3CAIA8M4jEMrOm4`(
                target as CredentialCallback,
                argument as CredentialResult,
            )

            4 -> (target as SurfaceSupplier).renderTexture(argument as Subscription)
            5 -> {
                val castTarget = target as InputPacketProcessor
                val packet = argument as InputPacket
                val request = packet.request
                try {
                    // inputConverter produces the image packet whose format is checked next, and
                    // bitmapConverter then turns that packet into the postview bitmap.
                    val input = castTarget.inputConverter.apply(packet) as ImagePacket
                    // Only YUV, JPEG and JPEG_R images can be converted to a postview bitmap.
                    e_2.b(
                        input.format == ImageFormat.YUV_420_888 || input.format == ImageFormat.JPEG || input.format == ImageFormat.JPEG_R,
                        "Postview only supports to convert YUV, JPEG and JPEG_R format image to the postview output bitmap. Image format: ${input.format}",
                    )

                    val bitmap = castTarget.bitmapConverter.apply(input) as Bitmap
                    // The bitmap is delivered together with the original request through the
                    // main-thread executor rather than on the thread running this branch.
                    SparseMerger.mainThreadExecutor().execute(WakeLockTask(4, request, bitmap))
                } catch (e: Exception) {
                    // When either converter or the posting throws, no bitmap is delivered, so the
                    // packet's image is closed here before the failure is logged.
                    packet.image.close()
                    DebugFlags.w("ProcessingNode", "process postview input packet failed.", e)
                }
            }
            6 -> (target as Dispatcher).dispatch(argument as DispatchRequest)
            7 -> CredentialProviderPlayServicesImpl.`$r8$lambda$EfEsA0oxTYc7AqOZZSNy2cLCz_o`(
                target as CredentialCallback,
                argument as K_2,
            )

            8 -> CreateDigitalCredentialController.`$r8$lambda$YavMLMsRzQU8BMmQVnW8gKLEu38`(
                target as CreateDigitalCredentialController,
                argument as CreateCredentialException,
            )

            9 -> AFj1rSDK.f(target as AFj1rSDK, argument as Runnable)
            10 -> FirebaseMessaging.h(
                target as FirebaseMessaging?,
                argument as TaskCompletionSource<*>,
            )

            11 -> FlutterFirebaseMessagingPlugin.c(
                target as MutableMap<*, *>,
                argument as TaskCompletionSource<*>,
            )

            12 -> {
                val castTarget = target as Opener
                val runnable = argument as Runnable
                try {
                    // connect opens the tag connection, and the loop below then keeps this thread
                    // busy for as long as that connection stays up.
                    val isoDep = IsoDep.get(castTarget.tag)
                    isoDep.connect()

                    // Wait until the tag leaves the field.
                    while (isoDep.isConnected) {
                        // Polling every 250 ms means the runnable runs up to about a quarter
                        // second after the connection actually drops.
                        Thread.sleep(250L)
                    }
                } catch (e: SecurityException) {
                } catch (e: InterruptedException) {
                } catch (e: IOException) {
                }
                // The runnable runs whether the wait ended normally or through a
                // SecurityException, InterruptedException or IOException, because all three are
                // caught and ignored above.
                runnable.run()
            }

            13 -> {
                val castTarget = target as ConnectivityCheck
                val context = argument as Context
                val watcher = castTarget.observer as ConnectivityWatcher
                // A missing connectivity service gives network type 0, the same result as being
                // refused access to the active network.
                val connectivityManager = context.getSystemService("connectivity") as ConnectivityManager?
                val networkType = run detect@{
                    if (connectivityManager == null) {
                        return@detect 0
                    }
                    val activeNetworkInfo: NetworkInfo? = try {
                        connectivityManager.activeNetworkInfo
                    } catch (e: SecurityException) {
                        return@detect 0
                    }
                    if (activeNetworkInfo == null || !activeNetworkInfo.isConnected) {
                        return@detect 1
                    }
                    when (activeNetworkInfo.type) {
                        0, 4, 5 -> when (activeNetworkInfo.subtype) {
                            1, 2 -> 3
                            3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 14, 15, 17 -> 4
                            13 -> 5
                            18 -> 2
                            // Subtype 20 maps to 9 only on API 29 and later; on older versions it
                            // gives 0.
                            20 -> if (Build.VERSION.SDK_INT >= 29) 9 else 0
                            else -> 6
                        }
                        1 -> 2
                        6 -> 5
                        9 -> 7
                        else -> 8
                    }
                }
                // On API 31 and later a result of 5 is not reported directly; a TelephonyListener
                // for the watcher is registered on the watcher's executor and then unregistered,
                // and only if either call throws a RuntimeException does the watcher receive a
                // plain 5.
                if (Build.VERSION.SDK_INT >= 31 && networkType == 5) {
                    try {
                        val telephonyManager = context.getSystemService("phone") as TelephonyManager
                        val callback = TelephonyListener(watcher)
                        telephonyManager.registerTelephonyCallback(watcher.executor, callback)
                        telephonyManager.unregisterTelephonyCallback(callback)
                    } catch (e: RuntimeException) {
                        watcher.update(5)
                    }
                } else {
                    watcher.update(networkType)
                }
            }
            else -> {
                (target as ConsumerCallback).accept(argument as StateUpdate)
            }
        }
    }
}
