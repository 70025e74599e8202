/*
 * Runs one of several unrelated actions, chosen by the integer kind given at construction, and
 * casts the two untyped fields first and second to the types that action needs. A kind must be
 * paired with objects of the matching types, or run() throws ClassCastException before the action
 * starts. Any kind outside 0 to 12 falls to the last branch, which attaches a listener entry to a
 * player's listener set. Each branch keeps no state in this object, so all effects land on the
 * objects passed in.
 */
package app.camera2

import app.analytics.MetricsListener
import app.callback.StateEntry
import app.callback.ValueConsumer
import app.core.ListenerSets
import app.core2.LayoutEvent
import app.debug.DebugFlags
import app.dispatch.QueuedTask
import app.dispatch.SerialRunner
import app.encode.FormatRegistry
import app.encoder.FormatHandler
import app.events.EventRunnable
import app.exif.ExifReader
import app.io.FileBytes
import app.layout.LayoutState
import app.live.LiveHolder
import app.log.Logger
import app.media.CompressTask
import app.media.IndexedRunnable
import app.model.Request2
import app.model.RequestQueue
import app.network.MediaPeriodKey
import app.playback.PlayerBinding
import app.player.EventPayload
import app.player.ListenerEntry
import app.state.StateConstants
import app.state.WifiLockController
import app.util.ConsumerCallback
import android.content.Context
import android.media.metrics.PlaybackStateEvent
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.playservices.controllers.identityauth.createpublickeycredential.CredentialProviderCreatePublicKeyCredentialController
import androidx.credentials.playservices.controllers.identitycredentials.createpasswordcredential.CreatePasswordCredentialController
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.FirebaseApp
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingPlugin
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class CaseRunnable(
    @JvmField val kind: Int,
    @JvmField val first: Any?,
    @JvmField val second: Any?
) : Runnable {
    override fun run() {
        when (kind) {
            // Kind 0 hands the request to the queue's submit.
            0 -> (first as RequestQueue).submit(second as Request2)
            1 -> {
                val scope = first as InputScope
                val r = second as Runnable
                val tls = scope.inExecution
                // The flag is set on the current thread only while r runs, and remove() in finally
                // clears it even if r throws, so a later task on a reused thread does not see a
                // leftover TRUE.
                tls.set(java.lang.Boolean.TRUE)
                try {
                    r.run()
                } finally {
                    tls.remove()
                }
            }
            2 -> {
                val call = first as CompressTask
                val ctx = second as Context
                // The arguments come as a positional list: path, width, height, minimum size, fit,
                // EXIF flag, format index, keep-EXIF flag, JPEG quality and sample size, in that
                // order; an entry of the wrong type throws here, before any reply is sent.
                val md = call.call.arguments as List<*>
                val fpath = md[0] as String
                val w = md[1] as Int
                val h = md[2] as Int
                val min_size = md[3] as Int
                val fit = md[4] as Int
                val write_exif = md[5] as Boolean
                val format = md[6] as Int
                val keepEXIF = md[7] as Boolean
                val jpegQuality = md[8] as Int
                val inSampleSize = md[9] as Int
                // An unknown format index gives a null handler, and the caller then gets a null
                // reply instead of bytes.
                val fmt = FormatRegistry.formats[format] as FormatHandler?
                if (fmt == null) {
                    Logger.log("No support format.")
                    call.reply(null)
                } else {
                    var rotation = 0
                    if (write_exif) {
                        val buf = FileBytes.read(File(fpath))
                        // An unreadable EXIF block counts as no rotation, so the image is
                        // compressed as if upright.
                        rotation = try {
                            ExifReader(ByteArrayInputStream(buf)).rotationDegrees()
                        } catch (e: Exception) {
                            0
                        }
                    }
                    var rw: Int
                    var rh: Int
                    // A quarter turn swaps the target box, e.g. w=1920, h=1080 with rotation 90
                    // gives rw=1080, rh=1920, so the box matches the image once it is turned.
                    if (rotation == 90 || rotation == 270) {
                        rw = h
                        rh = w
                    } else {
                        rw = w
                        rh = h
                    }
                    // Fit and EXIF rotation are added without wrapping, e.g. fit 90 plus rotation
                    // 270 passes 360 to the handler.
                    val total_rotation = fit + rotation
                    val bos = ByteArrayOutputStream()
                    try {
                        fmt.compress(
                            ctx,
                            fpath,
                            bos,
                            rw,
                            rh,
                            min_size,
                            total_rotation,
                            keepEXIF,
                            jpegQuality,
                            inSampleSize
                        )
                        // On success the whole buffer goes back as one byte array; a compression
                        // exception sends a null reply instead.
                        call.reply(bos.toByteArray())
                    } catch (e: Exception) {
                        if (DebugFlags.showLog) {
                            e.printStackTrace()
                        }
                        call.reply(null)
                    } finally {
                        // Closing in finally runs after either reply.
                        bos.close()
                    }
                }
            }
            3 -> {
                val binding = first as PlayerBinding
                val payload = second as EventPayload
                // Empty block: only enters and leaves the payload's monitor.
                synchronized(payload) {}
                val host = binding.host
                val label = StateConstants.label
                val player = host.player
                val collector = player.analytics
                // The event time is taken for the period the tracker holds at this moment; the
                // payload is then sent under event id 1020 inside an EventRunnable of kind 13, and
                // pendingEvent is cleared only after the send.
                val stamp = collector.eventTimeFor(collector.periodTracker.current as MediaPeriodKey)
                collector.sendEvent(stamp, 1020, EventRunnable(13, stamp, payload))
                player.pendingEvent = null
            }
            4 -> {
                val reg = first as LiveHolder
                val consumer = second as ValueConsumer
                // When no entry has been posted yet the value is null and the consumer is not
                // called at all.
                val entry = (reg.liveData as androidx.lifecycle.I_2<*>).value as StateEntry?
                if (entry != null) {
                    consumer.onValue(entry.value)
                }
            }
            5 -> {
                val dispatcher = first as SerialRunner
                val callback = second as QueuedTask
                // The task runs first; only if it returns normally is it recorded as active and
                // the next one scheduled, so an exception here stops the chain.
                callback.task.run()
                dispatcher.active = callback
                dispatcher.scheduleNext.run()
            }
            // Kinds 6 and 7 pass the error to the controller's handler as it stands.
            6 -> CredentialProviderCreatePublicKeyCredentialController.`$r8$lambda$AeGo3nOtF54WcYicQlEAv_rOAcg`(
                first as CredentialProviderCreatePublicKeyCredentialController,
                second as Throwable
            )
            7 -> CreatePasswordCredentialController.`$r8$lambda$7hGjwWXCeLAYqMWxDzFfoJv_6w4`(
                first as CreatePasswordCredentialController,
                second as CreateCredentialException
            )
            8 -> {
                val ctx = first as LayoutState
                val callbackRef = second as AtomicReference<*>
                (callbackRef.get() as ConsumerCallback).accept(LayoutEvent(ctx))
            }
            9 -> FlutterFirebaseMessagingPlugin.k(first as FirebaseApp, second as TaskCompletionSource<*>)
            10 -> FlutterFirebaseMessagingPlugin.j(first as FlutterFirebaseMessagingPlugin, second as TaskCompletionSource<*>)
            11 -> {
                val manager = first as WifiLockController
                val lockHeld = second as AtomicBoolean
                val lockHolder = manager.lockHolder
                // The flag is checked at run time; a new named thread is started only while it is
                // still true, and it gets the same flag and lock holder.
                if (lockHeld.get()) {
                    Thread(
                        IndexedRunnable(10, lockHolder, lockHeld),
                        "ExoPlayer:WifiLockManager"
                    ).start()
                }
            }
            12 -> {
                val listener = first as MetricsListener
                val event = second as PlaybackStateEvent
                // Kind 12 reports the state event to the listener's playback session.
                listener.playbackSession.reportPlaybackStateEvent(event)
            }
            else -> {
                val listener = first as PlayerBinding
                val event = second as ListenerEntry
                val host = listener.host
                val label = StateConstants.label
                ListenerSets.attach(host.player.listeners, event)
            }
        }
    }
}
