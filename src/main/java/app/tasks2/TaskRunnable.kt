/*
 * Packs a numeric type and a target into one Runnable. run() picks one of fifteen branches by type
 * and casts target to the class that branch needs, so a mismatched pair fails with
 * ClassCastException only when it runs. Some branches change their target's shared state: the
 * countdown and the registry under their own locks, and the content-capture manager's previous
 * ids, pending events and checkScheduled flag.
 */
package app.tasks2

import app.capture.ContentCaptureEvent
import app.capture.ContentCaptureEventType
import app.capture.ContentCaptureManager
import app.codec.ListenerEvent
import app.core2.DeferredTask
import app.dispatch.CountdownCallback
import app.listeners.ListenerAction
import app.media.PeriodId
import app.playback.EventForwarder
import app.player.MessageDispatcher
import app.player.PendingMessage
import app.tracking.RegistrySession
import app.util.DeviceInfo
import app.util.LogUtil
import android.os.HandlerThread
import android.os.Trace
import android.view.ViewGroup
import androidx.credentials.playservices.controllers.identitycredentials.createpublickeycredential.CreatePublicKeyCredentialController
import androidx.media3.exoplayer.ExoPlaybackException
import com.appsflyer.internal.AFa1tSDK
import com.appsflyer.internal.AFd1zSDK
import com.google.android.material.carousel.CarouselLayoutManager
import com.onesignal.common.threading.Waiter
import com.onesignal.core.internal.application.impl.ApplicationService
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.functions.Function0
import me.didit.sdk.features.face.webview.`ActiveLivenessWebViewKt$ActiveLivenessWebView$webView$1$1$2`

class TaskRunnable : Runnable {

    /**
     * Each value from 0 to 13 selects its own branch, and any other value runs target as a
     * DeferredTask.
     */
    val type: Int
    val target: Any?

    constructor(target: Any?, type: Int) {
        this.type = type
        this.target = target
    }

    /**
     * Sets type 12, so run() delivers the message to the message's own target.
     */
    constructor(dispatcher: MessageDispatcher, message: PendingMessage) {
        this.type = 12
        this.target = message
    }

    /**
     * Type 3 here and type 13 below keep only the forwarder, and run() reaches the analytics
     * collector through its listener's player.
     */
    constructor(i: Int, t: Long, forwarder: EventForwarder) {
        this.type = 3
        this.target = forwarder
    }

    constructor(forwarder: EventForwarder, e: Exception) {
        this.type = 13
        this.target = forwarder
    }

    override fun run() {
        when (this.type) {
            0 -> {
                // A view with no parent, or with a parent that is not a ViewGroup, is left
                // attached.
                val view = (this.target as ViewHandle).view
                val parent = view.parent
                if (parent is ViewGroup) {
                    parent.removeView(view)
                }
            }
            1 -> {
                val callback = this.target as CountdownCallback
                // Nothing changes once shutDown is set, and the decrement and its outcome both
                // happen under the callback's lock.
                synchronized(callback.lock) {
                    if (!callback.shutDown) {
                        val remaining = --callback.pendingCount
                        // Example: a count of 1 drops to 0 and completes the callback, while a
                        // count already at 0 drops to -1 and records an IllegalStateException as
                        // pendingError instead.
                        if (remaining <= 0L) {
                            if (remaining < 0L) {
                                val error = IllegalStateException()
                                synchronized(callback.lock) {
                                    callback.pendingError = error
                                }
                            } else {
                                callback.complete()
                            }
                        }
                    }
                }
            }
            2 -> {
                val handlerThread = this.target as HandlerThread
                handlerThread.quit()
                // After quitting its looper, waits at most 1000 ms for the thread to end, so run()
                // can block its caller for up to a second.
                handlerThread.join(1000)
            }
            3 -> {
                val listener = (this.target as EventForwarder).listener
                DeviceInfo.model
                val analytics = listener.player.analyticsCollector
                // Stamps the event with the playing period's time, while type 13 uses the reading
                // period instead.
                analytics.sendEvent(analytics.eventTimeFor(analytics.periodTracker.playingPeriod as PeriodId), 1018, ListenerAction(13))
            }
            4 -> {
                CreatePublicKeyCredentialController.`$r8$lambda$RI_yp9D8O45MTQNTh9uwcvGFNWk`(this.target as CreatePublicKeyCredentialController)
            }
            5 -> {
                com.appsflyer.internal.AFa1tSDK.d(this.target as AFd1zSDK)
            }
            6 -> {
                ApplicationService.b(this.target as Waiter)
            }
            7 -> {
                val capture = this.target as ContentCaptureManager
                // When capture is disabled, the whole check is skipped and checkScheduled keeps
                // its value.
                val enabled: Boolean = capture.isCaptureEnabled()
                val view = capture.view
                if (enabled) {
                    // The outer finally closes this section, so it spans the nested appear
                    // section, and both sections end even if a step throws.
                    Trace.beginSection("ContentCapture:changeChecker")
                    try {
                        view.updateLayout(true)
                        val previousIds = capture.previousIds
                        val elements = previousIds.elements
                        val metadata = previousIds.metadata
                        // Metadata words 0 through size-2 are scanned, so with fewer than two
                        // words the disappear pass does nothing.
                        val lastIndex = metadata.size - 2
                        if (lastIndex >= 0) {
                            var index = 0
                            while (true) {
                                var slot = metadata[index]
                                // Skips groups of eight slots that are all empty or deleted.
                                if (((slot.inv() shl 7) and slot and -0x7f7f7f7f7f7f7f80L) != -0x7f7f7f7f7f7f7f80L) {
                                    // This gives 8 for each word before lastIndex and 7 at
                                    // lastIndex, after which the loop breaks. Example: with
                                    // lastIndex 1, index 0 gives 0-1 = -1 and inv 0, so 8 slots
                                    // are checked; index 1 gives 1-1 = 0, inv -1 and ushr 31 = 1,
                                    // so 7 slots are checked.
                                    val slotCount = 8 - ((index - lastIndex).inv() ushr 31)
                                    for (j in 0 until slotCount) {
                                        // A used slot has the high bit of its metadata byte clear.
                                        if ((slot and 0xFFL) < 0x80L) {
                                            // Example: slot 3 of word 2 reads elements[19].
                                            val id = elements[(index shl 3) + j]
                                            // An id seen in the last pass but missing from the
                                            // current nodes gets a VIEW_DISAPPEAR event, and
                                            // trySend offers Unit to the channel without
                                            // suspending.
                                            if (!capture.currentNodes().contains(id)) {
                                                capture.pendingEvents.add(
                                                    ContentCaptureEvent(
                                                        id,
                                                        capture.eventTime,
                                                        ContentCaptureEventType.VIEW_DISAPPEAR,
                                                        null
                                                    )
                                                )
                                                capture.eventChannel.trySend(Unit)
                                            }
                                        }
                                        slot = slot shr 8
                                    }
                                    if (slotCount != 8) {
                                        break
                                    }
                                }
                                if (index == lastIndex) {
                                    break
                                }
                                index++
                            }
                        }
                        Trace.beginSection("ContentCapture:sendAppearEvents")
                        try {
                            // Runs after the disappear pass and compares the current semantics
                            // root with the previous one.
                            capture.sendAppearEvents(view.semanticsOwner.rootNode(), capture.previousRoot)
                        } finally {
                            Trace.endSection()
                        }
                        // Stored nodes and snapshots are replaced only after both passes have read
                        // previousIds and previousRoot, and clearing checkScheduled last lets
                        // another check be scheduled.
                        capture.updateNodes(capture.currentNodes())
                        capture.updateSnapshots()
                        capture.checkScheduled = false
                    } finally {
                        Trace.endSection()
                    }
                }
            }
            8 -> {
                val session = this.target as RegistrySession
                // Without an owner nothing happens, and with one, registry must be non-null here
                // or !! throws.
                if (session.owner != null) {
                    session.refresh()
                    val registry = session.registry!!
                    val keys = session.keys
                    synchronized(registry.lock) {
                        // A null keys set means all registry entries, and keys no longer in
                        // entries are skipped.
                        for (key in (keys ?: registry.entries.keys)) {
                            if (registry.entries.containsKey(key)) {
                                registry.dispatch(registry.entries[key])
                            }
                        }
                    }
                }
            }
            9 -> {
                val function0 = this.target as Function0<*>
                `ActiveLivenessWebViewKt$ActiveLivenessWebView$webView$1$1$2`.b(function0)
            }
            10 -> {
                val result = this.target as MethodChannel.Result
                // Answers the Flutter method call as not implemented.
                result.notImplemented()
            }
            11 -> {
                val layoutManager = this.target as CarouselLayoutManager
                layoutManager.l0()
            }
            12 -> {
                val message = this.target as PendingMessage
                try {
                    synchronized(message) {}
                    try {
                        message.target.handleMessage(message.type, message.payload)
                    } finally {
                        // The message is marked processed even when handleMessage throws.
                        message.markAsProcessed(true)
                    }
                } catch (e: ExoPlaybackException) {
                    // The exception is logged, then rethrown wrapped in RuntimeException, so it
                    // leaves run().
                    LogUtil.error("ExoPlayerImplInternal", "Unexpected error delivering message on external thread.", e)
                    throw RuntimeException(e)
                }
            }
            13 -> {
                val listener = (this.target as EventForwarder).listener
                DeviceInfo.model
                val analytics = listener.player.analyticsCollector
                analytics.sendEvent(analytics.readingPeriodEventTime(), 1014, ListenerEvent(12))
            }
            else -> {
                // Any type outside 0 to 13 reaches this branch, negatives included.
                val task = this.target as DeferredTask
                task.execute()
            }
        }
    }
}
