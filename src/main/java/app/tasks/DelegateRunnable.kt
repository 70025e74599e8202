/*
 * Runs one of several actions chosen by kind on a single target cast to the type that kind
 * expects. Kind 3 carries the main logic: it reduces the queued TextInputCommands of a session to
 * one net input state and one net keyboard state, then restarts the input method and shows or
 * hides the keyboard once. The other branches request a media load, continue a sheet settle,
 * disconnect an HTTP connection, report that a capture started, advance a capture queue, decrement
 * a pending counter, dispose platform views or send an analytics event.
 */
package app.tasks

import android.view.View
import android.view.inputmethod.InputMethodManager
import capture.CaptureQueue
import capture.CaptureStartedTask
import capture.PhotoRequest
import com.appsflyer.internal.AFa1tSDK
import com.appsflyer.internal.AFd1wSDK
import common.Constants
import deferred.LazyValue
import events.AnalyticsEvent
import io.flutter.plugin.platform.PlatformViewsController
import java.net.HttpURLConnection
import log.DebugFlags
import platform.PlatformViewEntry
import playback.PendingCounter
import playback.PlayerListenerBridge
import sheet.SheetSettleTask
import state.StateToken
import text.InputOwner
import textinput.TextInputCommand
import textinput.TextInputSession
import views.PlatformViews

class DelegateRunnable(@JvmField val target: Any?, @JvmField val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val loader = target as MediaLoader
                // Unlike ActionRunnable kind 0, this marks a load as requested before calling
                // maybeLoad.
                loader.loadRequested = true
                loader.maybeLoad()
            }
            1 -> {
                val settleTask = target as SheetSettleTask
                settleTask.isPosted = false
                val html = settleTask.behavior
                val dragHelper = html.i
                // When the drag helper exists and settle() returns true, settleTo is called again
                // with the same target state. Otherwise w is called only when h equals 2.
                if (dragHelper != null && dragHelper.settle()) {
                    settleTask.settleTo(settleTask.targetState)
                } else if (html.h == 2) {
                    html.w(settleTask.targetState)
                }
            }
            2 -> (target as HttpURLConnection).disconnect()
            3 -> {
                val session = target as TextInputSession
                val bridge = session.bridge
                session.pendingRunnable = null
                val commands = session.commands
                val view = session.view
                // If another view that is a text editor holds focus, the queued commands are
                // discarded without touching the input method or the keyboard.
                if (!view.isFocused) {
                    val rootView = view.rootView
                    val edit = rootView.findFocus()
                    if (edit != null && edit.onCheckIsTextEditor()) {
                        commands.clear()
                        return
                    }
                }
                // Null means no command of that kind was seen; the loop keeps only the net result.
                var includesText: Boolean? = null
                var keyboardVisible: Boolean? = null
                val items = commands.content
                val size = commands.size
                var index = 0
                do {
                    if (index >= size) break
                    val command = items[index] as TextInputCommand
                    // For example, [StartInput, HideKeyboard, ShowKeyboard] ends with includesText
                    // and keyboardVisible both true. [StopInput, ShowKeyboard] ends with both
                    // false, because keyboard commands after a stop are ignored.
                    when (command) {
                        TextInputCommand.StartInput -> {
                            includesText = true
                            keyboardVisible = includesText
                        }
                        TextInputCommand.StopInput -> {
                            includesText = false
                            keyboardVisible = includesText
                        }
                        // Before any StartInput or StopInput, a keyboard command still sets
                        // visibility, since includesText is then null.
                        TextInputCommand.ShowKeyboard, TextInputCommand.HideKeyboard ->
                            if (includesText != false) {
                                keyboardVisible = command == TextInputCommand.ShowKeyboard
                            }
                    }
                    index++
                } while (index < size)
                // The queue is emptied before the input method and keyboard are touched, so each
                // batch is applied once.
                commands.clear()
                // The input method is restarted before the keyboard is shown when input starts,
                // and after the keyboard is hidden when input stops.
                if (includesText == true) {
                    ((bridge.imm as LazyValue<*>).value as InputMethodManager).restartInput(bridge.view as View)
                }
                if (keyboardVisible != null) {
                    if (keyboardVisible == true) {
                        ((bridge.owner as InputOwner).controller as KeyboardController).showKeyboard()
                    } else {
                        ((bridge.owner as InputOwner).controller as KeyboardController).hideKeyboard()
                    }
                }
                if (includesText == false) {
                    ((bridge.imm as LazyValue<*>).value as InputMethodManager).restartInput(bridge.view as View)
                }
            }
            4 -> {
                // With no PhotoRequest on the state, nothing is logged and no callback runs.
                val photoRequest: PhotoRequest? = (target as CaptureStartedTask).state.request as PhotoRequest?
                if (photoRequest != null) {
                    DebugFlags.log("ProcessingRequest", "onCaptureStarted: request ID = " + photoRequest.requestId)
                    photoRequest.callback.onCaptureStarted()
                }
            }
            5 -> {
                val queue = target as CaptureQueue
                // Unlike ActionRunnable kind 4, this clears currentCapture before calling
                // issueNext.
                queue.currentCapture = null
                queue.issueNext()
            }
            6 -> {
                val counter = target as PendingCounter
                counter.pendingOperations--
            }
            7 -> AFa1tSDK.f(target as AFa1tSDK)
            8 -> AFd1wSDK.c(target as AFd1wSDK)
            9 -> {
                val platformViews = target as PlatformViews
                val viewMap = platformViews.views
                // A null map does nothing. Each entry is disposed, but the map itself is not
                // cleared here.
                if (viewMap != null) {
                    for (entry in viewMap.values) {
                        (entry as PlatformViewEntry).dispose()
                    }
                }
            }
            10 -> PlatformViewsController.b(target as PlatformViewsController)
            else -> {
                val handle = (target as PlayerListenerBridge).owner
                Constants.TAG
                val analytics = handle.core.analytics
                // This sends event 1032 with AnalyticsEvent(17) for kind 11 and for any kind above
                // 10.
                analytics.send(analytics.currentEventTime(), 1032, AnalyticsEvent(17))
            }
        }
    }

    /**
     * The token is ignored; the constructor only selects kind 11.
     */
    constructor(target: PlayerListenerBridge, token: StateToken) : this(target, 11)
}
