/*
 * Keeps one WebSocket open to the session status endpoint and turns each JSON message into a
 * processing flag passed to the caller's callback. Listener events arrive on OkHttp threads and
 * are re-posted to the main looper, so the socket, attempt counter, last step and stopped flag are
 * read and written there. That holds as long as start and stop are also called on the main thread.
 * start must come first; stop cancels pending reconnects and drops the callback.
 */
package me.didit.sdk.core.network

import android.os.Handler
import android.os.Looper
import android.util.Log

import com.google.gson.JsonParser

import java.util.concurrent.TimeUnit

import kotlin.math.pow

import me.didit.sdk.DiditSdk
import me.didit.sdk.core.utils.DeviceIdentifier
import me.didit.sdk.core.utils.SdkLogger

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Listens on the session status WebSocket and reports whether the backend is
 * still processing, by comparing `current_step` with `current_step_v2`.
 * Reconnects with exponential backoff after failures or closures.
 */
class SessionStatusMonitor {

    /**
     * A ping every 30 seconds makes a silently dead connection surface as a failure, which feeds
     * the reconnect path.
     */
    private val client = OkHttpClient.Builder()
        .pingInterval(30, TimeUnit.SECONDS)
        .build()

    private var webSocket: WebSocket? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    private val maxReconnectAttempts = 5

    private var stopped: Boolean = false
    private var onProcessing: ((Boolean, String?) -> Unit)? = null
    private var lastStep: String? = null
    private var reconnectAttempts = 0

    fun start(onProcessing: (backendProcessing: Boolean, currentStep: String?) -> Unit) {
        // A second start while a socket is held is ignored, and the original callback stays.
        if (webSocket != null) return
        this.onProcessing = onProcessing
        stopped = false
        reconnectAttempts = 0
        connect()
    }

    fun stop() {
        stopped = true
        // Clears every pending post on this handler, both delayed reconnects and queued listener
        // events.
        mainHandler.removeCallbacksAndMessages(null)
        webSocket?.close(NORMAL_CLOSURE, null)
        webSocket = null
        onProcessing = null
        lastStep = null
    }

    private fun connect() {
        // Without a session token or application context, nothing connects and no retry is
        // scheduled.
        val token = DiditSdk.sessionToken ?: return
        val context = DiditSdk.applicationContext ?: return
        val deviceId = DeviceIdentifier.getDeviceId(context)
        val base = ApiConfig.baseUrl
            .replace("https://", "wss://")
            .replace("http://", "ws://")
        val wsUrl = "$base/ws/session_status/?session_token=$token&device_id=$deviceId"
        // Only the path is logged, keeping the token and device id out of the log.
        if (SdkLogger.isEnabled) Log.i("VerificationSDK", "[FLOW][SessionStatusMonitor] Connecting: $base/ws/session_status/")
        webSocket = client.newWebSocket(Request.Builder().url(wsUrl).build(), Listener())
    }

    private fun scheduleReconnect() {
        // After five consecutive failed attempts, reconnecting stops until start or an accepted
        // message resets the counter.
        if (stopped || reconnectAttempts >= maxReconnectAttempts) return
        // The counter is bumped before the delay is computed, so attempt n waits 2^(n-1) seconds.
        // The third waits 4000 ms, and with five attempts the longest wait is 16 s, below the 30 s
        // cap. Clearing webSocket makes later events from the old socket fail the identity check.
        reconnectAttempts++
        webSocket = null
        // Backoff: 1s, 2s, 4s, ... capped at 30s.
        mainHandler.postDelayed({ if (!stopped) connect() }, minOf(2.0.pow(reconnectAttempts - 1), 30.0).times(1000).toLong())
    }

    private fun handle(text: String) {
        // Non-JSON text or a non-object payload is dropped silently.
        val obj = try {
            JsonParser.parseString(text).asJsonObject
        } catch (_: Exception) {
            return
        }
        // A missing or null current_step falls back to the last seen step, so a message carrying
        // only current_step_v2 is still compared against the previous step.
        val currentStep = obj.get("current_step")?.let { if (it.isJsonNull) null else it.asString }
            ?: lastStep
        if (currentStep != null) lastStep = currentStep

        val currentStepV2 = obj.get("current_step_v2")?.let { if (it.isJsonNull) null else it.asString }
        // Messages without current_step_v2 can still update lastStep but never reach the callback.
        if (currentStepV2 == null) return

        // Steps A and B yield true, equal steps yield false, and no known current_step yields
        // false.
        val backendProcessing = currentStep != null && currentStepV2 != currentStep

        if (SdkLogger.isEnabled) {
            Log.i(
                "VerificationSDK",
                "[FLOW][SessionStatusMonitor] current_step=$currentStep, current_step_v2=$currentStepV2 -> backendProcessing=$backendProcessing"
            )
        }
        onProcessing?.invoke(backendProcessing, currentStep)
    }

    inner class Listener : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            mainHandler.post {
                // Ignores events from a socket that has since been replaced or cleared.
                if (!stopped && this@SessionStatusMonitor.webSocket === webSocket) {
                    // Any accepted message resets the backoff, so a later failure starts again at
                    // 1 s.
                    reconnectAttempts = 0
                    handle(text)
                }
            }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            mainHandler.post {
                // A close started by stop is ignored here, because stopped is already true and
                // webSocket is null.
                if (!stopped && this@SessionStatusMonitor.webSocket === webSocket) scheduleReconnect()
            }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            mainHandler.post {
                if (!stopped && this@SessionStatusMonitor.webSocket === webSocket) scheduleReconnect()
            }
        }
    }

    private companion object {
        /**
         * 1000 is the WebSocket normal-closure status code.
         */
        const val NORMAL_CLOSURE = 1000
    }
}
