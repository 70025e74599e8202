/*
 * Runs deferred work as a Runnable: the constructor captures a kind and two values, and run casts
 * them to the types that kind needs and does one short task. The tasks range from reporting a
 * barcode error to delivering a connection and showing a date-format error. SwitchFunction kind 0
 * builds kind 0 here and posts it to the main looper.
 */
package app.bridge

import activity.LifecycleOwner
import activity.Observer
import activity.ObserverAdapter
import app.compose.layout.Adapter
import android.os.Trace
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.playservices.controllers.blockstore.createrestorecredential.CredentialProviderCreateRestoreCredentialController
import androidx.credentials.playservices.controllers.identityauth.beginsignin.CredentialProviderBeginSignInController
import androidx.credentials.playservices.controllers.identityauth.createpublickeycredential.CredentialProviderCreatePublicKeyCredentialController
import androidx.credentials.playservices.controllers.identitycredentials.getdigitalcredential.CredentialProviderGetDigitalCredentialController
import camera.Registry
import camera.Session
import com.appsflyer.internal.AFa1tSDK
import com.appsflyer.internal.AFh1sSDK
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.material.R
import com.google.android.material.datepicker.T_2
import com.google.android.material.datepicker.j_2
import connection.Connection
import connection.Opener
import app.core2.Event
import app.core2.ResultListener
import app.core2.Subscription
import camera.compat.AuthCallback
import camera.compat.CredentialCallback
import dispatch.Dispatcher
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingPlugin
import java.io.Closeable
import java.io.IOException
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.K_2
import org.json.JSONException
import packets.InputPacket
import packets.InputPacketProcessor
import playback.Loader
import playback.WakeLockHolder
import requests.Request2
import results.ConnectionResult
import results.Consumer2
import tasks.Task2
import tracing.Tracer

/** Runs one of several small tasks, selected by [kind], on the captured [first] and [second] values. */
class TaskRunnable(
    val kind: Int,
    val first: Any?,
    val second: Any?,
) : Runnable {

    /**
     * The casts are unchecked until run is called, so a value of the wrong type for its kind fails
     * only then, with ClassCastException.
     */
    override fun run() {
        when (kind) {
            // Sends the message to the pending controller as an error with code
            // MOBILE_SCANNER_BARCODE_ERROR, then clears the controller so a later run sends
            // nothing. If no controller is pending, the message is dropped.
            0 -> {
                val scanner = first as BarcodeScanner2
                val message = second as String
                val result = scanner._controller
                result?.error("MOBILE_SCANNER_BARCODE_ERROR", message, null)
                scanner._controller = null
            }
            // Kinds 1, 5, 6 and 7 forward both values to static helpers of the credential provider
            // controllers, and the casts fix what each kind expects.
            1 -> CredentialProviderCreateRestoreCredentialController.`$r8$lambda$eUq3UCbIYQWF59tCZiY4H25mYZU`(
                first as CredentialCallback,
                second as K_2,
            )
            2 -> (first as ResultListener).onEvent(second as Event)
            3 -> {
                val task = Task2(3, first as InputPacketProcessor, second as InputPacket)
                Tracer.beginSection("CX:processInputPacket")
                // The finally block ends the trace section even when the packet task throws.
                try {
                    task.run()
                } finally {
                    Trace.endSection()
                }
            }
            4 -> (first as Dispatcher).handle(second as Request2)
            5 -> CredentialProviderBeginSignInController.`$r8$lambda$7zoW7PVK_eq8WIYlTX7GtGZEz6c`(
                first as CredentialProviderBeginSignInController,
                second as AuthCallback,
            )
            6 -> CredentialProviderCreatePublicKeyCredentialController.`$r8$lambda$j844zYhrR_UMnzixbciHAsqwfRM`(
                first as CredentialProviderCreatePublicKeyCredentialController,
                second as JSONException,
            )
            7 -> CredentialProviderGetDigitalCredentialController.`$r8$lambda$dEhfUFOIs3S_6RwWyT9DxgprdBU`(
                first as CredentialCallback,
                second as GetCredentialException,
            )
            8 -> AFa1tSDK.b(first as AFa1tSDK, second as AFh1sSDK)
            // Sets a three-line error on the layout: the invalid-format text, a usage line naming
            // the expected pattern, and an example that formats the current date with that format.
            9 -> {
                val watcher = first as j_2
                val pattern = second as String
                val textInputLayout = watcher.a
                val dateFormat = watcher.c
                val context = textInputLayout.context
                val invalidFormat = context.getString(R.string.mtrl_picker_invalid_format)
                val useFormat = context.getString(R.string.mtrl_picker_invalid_format_use)
                // Spaces become non-breaking spaces so a pattern such as "MM dd yyyy" is not
                // wrapped across lines.
                val usage = String.format(useFormat, pattern.replace(' ', '\u00a0'))
                val exampleFormat = context.getString(R.string.mtrl_picker_invalid_format_example)
                val example = String.format(
                    exampleFormat,
                    dateFormat.format(Date(T_2.f().timeInMillis)).replace(' ', '\u00a0'),
                )
                textInputLayout.error = invalidFormat + "\n" + usage + "\n" + example
                watcher.a()
            }
            10 -> {
                val owner = first as LifecycleOwner
                val observer = second as Observer
                // The observer is wrapped in an ObserverAdapter bound to this owner before it
                // joins the owner's lifecycle.
                owner.lifecycle.addObserver(ObserverAdapter(observer, owner))
            }
            11 -> FlutterFirebaseMessagingPlugin.d(
                first as FlutterFirebaseMessagingPlugin,
                second as TaskCompletionSource<*>,
            )
            12 -> {
                val adapter = first as Adapter
                val subscription = second as Subscription
                (adapter.target as Registry).tracker.track(subscription)
            }
            13 -> {
                val session = first as Session
                val subscription = second as Subscription
                val current = session.currentSubscription
                // The current subscription and pending value are cleared only if the posted
                // subscription is that same object, so a newer subscription is left intact. The
                // disposable is disposed in every case.
                if (current != null && current === subscription) {
                    session.currentSubscription = null
                    session.pendingValue = null
                }
                val disposable = session.disposable
                if (disposable != null) {
                    disposable.dispose()
                    session.disposable = null
                }
            }
            // Opens a connection, hands it to the consumer as a success and closes it after the
            // consumer returns.
            14 -> {
                val opener = first as Opener
                val consumer = second as Consumer2
                try {
                    val closeable: Closeable = opener.open()
                    try {
                        consumer.invoke(ConnectionResult(closeable, null))
                    } catch (e: Throwable) {
                        try {
                            closeable.close()
                        } catch (suppressed: Throwable) {
                            e.addSuppressed(suppressed)
                        }
                        throw e
                    }
                    closeable.close()
                } catch (e: IOException) {
                    consumer.invoke(ConnectionResult.failure(e))
                } catch (e: Exception) {
                    consumer.invoke(
                        ConnectionResult.failure(
                            IOException("openConnection(" + Connection::class.java.simpleName + ") exception: " + e.message)
                        )
                    )
                }
            }
            15 -> {
                val loader = first as Loader
                // The value is delivered only while the loader's state is 0; in any other state it
                // is dropped.
                if (loader.state == 0) {
                    loader.deliver(second)
                }
            }
            else -> {
                val holder = first as WakeLockHolder
                val flag = second as AtomicBoolean
                val wakeLockManager = holder.manager
                if (flag.get()) {
                    Thread(SwitchRunnable(14, wakeLockManager, flag), "ExoPlayer:WakeLockManager").start()
                }
            }
        }
    }
}
