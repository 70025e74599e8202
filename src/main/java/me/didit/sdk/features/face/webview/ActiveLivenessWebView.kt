/*
 * Hosts a full-screen WebView for an active liveness session inside Compose, keeping it invisible
 * until a ready signal arrives and then fading it in. Readiness can come from page events on the
 * JS bridge, an injected camera-detection script, a 5-second timer or a main-frame load error, and
 * all of these go through one guarded callback posted to the main looper. The result is taken by
 * intercepting navigation to a path starting with /sdk-result and parsing its query into
 * onComplete or onError. A shared flag stops a second result or error from being reported.
 * Permission requests are granted only for the session URL's origin, and the WebView is destroyed
 * when the composable leaves composition.
 */
package me.didit.sdk.features.face.webview

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView

import kotlinx.coroutines.delay

import me.didit.sdk.core.utils.SdkLogger

import org.json.JSONObject

import java.net.URLDecoder

/**
 * WebView wrapper that manages the active liveness session lifecycle.
 *
 * Renders a full-screen WebView that loads the given URL.
 * Handles the fade-in once the page is ready, camera permissions,
 * JavaScript bridge events, and SDK result parsing.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun ActiveLivenessWebView(
    url: String,
    onReady: () -> Unit,
    onComplete: () -> Unit,
    onError: (code: String, message: String?) -> Unit,
) {
    val context = LocalContext.current
    // JavascriptInterface methods run off the main thread, so bridge and timer signals are posted
    // here to keep state writes and caller callbacks on the main thread.
    val mainHandler = remember { Handler(Looper.getMainLooper()) }

    var isReady by remember { mutableStateOf(false) }
    // Makes signalReady idempotent, so onReady fires at most once however many sources signal.
    var hasSignaledReady by remember { mutableStateOf(false) }
    // Shared by onReceivedError and shouldOverrideUrlLoading, so whichever path runs first is the
    // only one that reports to the caller.
    var hasHandledResult by remember { mutableStateOf(false) }

    // Signal ready once, on main thread
    val signalReady = remember {
        {
            if (!hasSignaledReady) {
                hasSignaledReady = true
                isReady = true
                onReady()
            }
        }
    }

    // 5-second timeout safety net: force ready if the page never signals it
    LaunchedEffect(Unit) {
        // Runs once per composition entry; if the composable is disposed before 5000 ms, the
        // coroutine is cancelled and nothing is posted.
        delay(5000)
        if (!hasSignaledReady) {
            if (SdkLogger.isEnabled) {
                Log.i("DiditSDK", "[ActiveLivenessWebView] 5s timeout - auto-signaling ready")
            }
            mainHandler.post { signalReady() }
        }
    }

    // Fades from 0 to 1 over 250 ms once isReady turns true; the WebView is laid out and loading
    // the whole time.
    val alpha by animateFloatAsState(
        targetValue = if (isReady) 1f else 0f,
        animationSpec = tween(durationMillis = 250),
        label = "webview_alpha",
    )

    // Built once with no remember key, so a later change of url neither reloads the page nor
    // changes sessionOrigin.
    val webView = remember {
        val sessionOrigin = Uri.parse(url)
        WebView(context).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // Lets the page's camera video element play without a user tap.
            settings.mediaPlaybackRequiresUserGesture = false
            settings.allowFileAccess = true
            settings.javaScriptCanOpenWindowsAutomatically = true
            settings.loadWithOverviewMode = true
            settings.useWideViewPort = true
            setBackgroundColor(android.graphics.Color.BLACK)
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false

            // JavaScript bridge for SDK events
            addJavascriptInterface(SdkBridgeInterface { event ->
                if (event == "ready" || event == "cameraReady") {
                    if (SdkLogger.isEnabled) {
                        Log.i("DiditSDK", "[ActiveLivenessWebView] JS bridge signaled: $event")
                    }
                    mainHandler.post { signalReady() }
                }
            }, "sdkBridge")

            webViewClient = object : WebViewClient() {
                // Fires for each finished page load, so the detection script is injected again
                // after any later navigation.
                override fun onPageFinished(view: WebView, url: String?) {
                    super.onPageFinished(view, url)
                    // Inject camera ready detection script
                    injectCameraDetectionScript(view)
                }

                override fun onReceivedError(
                    view: WebView,
                    request: WebResourceRequest,
                    error: WebResourceError,
                ) {
                    // Failures of subresources such as images or scripts are ignored; only a
                    // failed main document counts.
                    if (request.isForMainFrame) {
                        val errorMessage = error.description?.toString()
                        if (SdkLogger.isEnabled) {
                            Log.e("DiditSDK", "[ActiveLivenessWebView] Navigation error: ${errorMessage ?: "unknown"}")
                        }
                        // Signal ready even when the page failed to load
                        mainHandler.post { signalReady() }
                        // Report error to the caller once
                        if (!hasHandledResult) {
                            hasHandledResult = true
                            mainHandler.post { onError("network_error", errorMessage) }
                        }
                    }
                }

                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest,
                ): Boolean {
                    val resultUrl = request.url
                    if (resultUrl.path?.startsWith("/sdk-result") == true) {
                        if (!hasHandledResult) {
                            hasHandledResult = true
                            handleSdkResult(resultUrl, onComplete, onError)
                        }
                        return true // Prevent navigation
                    }
                    return false
                }
            }

            webChromeClient = object : WebChromeClient() {
                override fun onPermissionRequest(request: PermissionRequest) {
                    if (!isSameOrigin(request.origin, sessionOrigin)) {
                        if (SdkLogger.isEnabled) {
                            Log.w("DiditSDK", "[ActiveLivenessWebView] Denying permission for origin: ${request.origin}")
                        }
                        request.deny()
                        return
                    }
                    if (SdkLogger.isEnabled) {
                        Log.i("DiditSDK", "[ActiveLivenessWebView] Auto-granting permission: ${request.resources.joinToString()}")
                    }
                    // Grants every requested resource, such as camera and microphone, in one call.
                    request.grant(request.resources)
                }
            }

            if (SdkLogger.isEnabled) {
                Log.i("DiditSDK", "[ActiveLivenessWebView] Loading URL: $url")
            }
            loadUrl(url)
        }
    }

    AndroidView(
        factory = { webView },
        modifier = Modifier.fillMaxSize().alpha(alpha),
    )

    // Keyed on Unit, so cleanup runs only when the composable leaves composition; the destroyed
    // WebView cannot be reused.
    DisposableEffect(Unit) {
        onDispose {
            if (SdkLogger.isEnabled) {
                Log.i("DiditSDK", "[ActiveLivenessWebView] Disposing WebView")
            }
            webView.stopLoading()
            webView.destroy()
        }
    }
}

private fun isSameOrigin(a: Uri?, b: Uri): Boolean {
    // A request with no origin never matches, so its permission is denied.
    if (a == null) return false
    return a.scheme.equals(b.scheme, ignoreCase = true) &&
        a.host.equals(b.host, ignoreCase = true) &&
        effectivePort(a) == effectivePort(b)
}

private fun effectivePort(uri: Uri): Int {
    // Uri.port is -1 when the URL gives no port; a scheme other than http or https without a port
    // stays -1.
    if (uri.port != -1) return uri.port
    return when (uri.scheme?.lowercase()) {
        "https" -> 443
        "http" -> 80
        else -> -1
    }
}

private fun handleSdkResult(
    url: Uri,
    onComplete: () -> Unit,
    onError: (code: String, message: String?) -> Unit,
) {
    val status = url.getQueryParameter("status")
    // getQueryParameter returns decoded values, or null when the key is absent.
    val code = url.getQueryParameter("code")
    // Takes the first pair whose key is exactly "message" and the text after its first '=';
    // "message" with no '=' yields an empty string, and no such pair yields null.
    val message = url.encodedQuery?.split('&')?.firstOrNull { it.substringBefore('=') == "message" }?.substringAfter('=', "")?.let {
        try {
            // URLDecoder turns '+' into a space, so message=Face%20not+found becomes "Face not
            // found"; malformed escapes fall back to the raw text.
            URLDecoder.decode(it, "UTF-8")
        } catch (_: Exception) {
            it
        }
    }

    if (SdkLogger.isEnabled) {
        Log.i("DiditSDK", "[ActiveLivenessWebView] SDK result: status=$status, code=$code")
    }

    // Only the exact value "success" completes; a missing or different status reports the code, or
    // "unknown" when it is absent.
    if (status == "success") {
        onComplete()
    } else {
        onError(code ?: "unknown", message)
    }
}

/**
 * Inject JavaScript to detect when the camera is ready,
 * providing event-driven completion as a secondary safety net.
 */
private fun injectCameraDetectionScript(view: WebView) {
    // Checks for a video element whose readyState is at least 2 (current frame data available),
    // then re-checks on DOM changes and every 200 ms, and gives up after 5 s. Without
    // document.body only the interval polling runs.
    val js = """
        (function() {
            var checkCamera = function() {
                var video = document.querySelector('video');
                if (video && video.readyState >= 2) {
                    if (window.sdkBridge) {
                        window.sdkBridge.postMessage(JSON.stringify({event: 'cameraReady'}));
                    }
                    return true;
                }
                return false;
            };
            if (checkCamera()) return;
            var observer = new MutationObserver(function(mutations) {
                if (checkCamera()) { observer.disconnect(); }
            });
            if (document.body) {
                observer.observe(document.body, { childList: true, subtree: true });
            }
            var interval = setInterval(function() {
                if (checkCamera()) { clearInterval(interval); observer.disconnect(); }
            }, 200);
            setTimeout(function() { clearInterval(interval); observer.disconnect(); }, 5000);
        })();
    """.trimIndent()
    // The script's return value is not used; the only feedback arrives through sdkBridge.
    view.evaluateJavascript(js, null)
}

/**
 * JavaScript interface for receiving events from the loaded page.
 * The page calls `sdkBridge.postMessage(JSON)`.
 */
private class SdkBridgeInterface(
    private val onMessage: (event: String) -> Unit,
) {
    @JavascriptInterface
    fun postMessage(message: String) {
        // Malformed JSON is logged and dropped, and a missing or empty "event" field is ignored,
        // so the page cannot crash the bridge.
        try {
            val json = JSONObject(message)
            val event = json.optString("event", "")
            if (event.isNotEmpty()) {
                onMessage(event)
            }
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) {
                Log.w("DiditSDK", "[SdkBridge] Failed to parse message: $message")
            }
        }
    }
}
