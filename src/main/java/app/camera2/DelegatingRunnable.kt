/*
 * Runs one of several unrelated actions chosen by kind, casting the three untyped fields target,
 * payload and extra to the types each action needs. The secondary constructor fixes kind 0, so
 * such an instance adapts a request and dispatches it with a pool. Kinds above 4 fall to the last
 * branch, which reports load data for a media period. Mismatched argument types throw
 * ClassCastException when run() starts that branch.
 */
package app.camera2

import app.analytics.EventCollector
import app.callback.CallbackDispatcher
import app.channel.MethodCallRequest
import app.dispatch.ChannelRegistry
import app.dispatch.Dispatcher
import app.model.Request2
import app.network.LoadInfo
import app.network.MediaPeriodKey
import app.player.MediaSourceRelay
import app.pool.ObjectPool
import app.tasks.CallbackRunnable
import android.util.Pair
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.google.android.gms.tasks.TaskCompletionSource
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingPlugin
import io.flutter.plugins.webviewflutter.WebViewClientProxyApi

class DelegatingRunnable(
    @JvmField val target: Any?,
    @JvmField val payload: Any?,
    @JvmField val extra: Any?,
    @JvmField val kind: Int
) : Runnable {
    // The adapter argument is accepted but not stored.
    constructor(
        target: CallbackDispatcher,
        adapter: RequestAdapter,
        payload: Request2,
        extra: ObjectPool
    ) : this(target, payload, extra, 0)

    override fun run() {
        when (kind) {
            // The request is adapted first, and the dispatcher gets the adapted form together with
            // the pool.
            0 -> (target as CallbackDispatcher).dispatch(
                RequestAdapter.adapt(payload as Request2),
                extra as ObjectPool
            )
            1 -> {
                val call = target as MethodCall
                val result = payload as MethodChannel.Result
                val dispatcher = extra as Dispatcher
                val handlers = ChannelRegistry.handlers
                // The call and its result are wrapped into one request, which is enqueued together
                // with a CallbackRunnable of kind 9 that holds the same dispatcher and request.
                val request = MethodCallRequest(call, result)
                dispatcher.enqueue(
                    request,
                    CallbackRunnable(9, dispatcher, request)
                )
            }
            2 -> {
                val container = target as ViewGroup
                val child = payload as View
                val listener = extra as androidx.fragment.app.e_2
                // The child's view transition is ended before the listener is notified.
                container.endViewTransition(child)
                listener.c.a.c(listener)
            }
            3 -> FlutterFirebaseMessagingPlugin.p(
                target as FlutterFirebaseMessagingPlugin,
                payload as Map<*, *>,
                extra as TaskCompletionSource<*>
            )
            4 -> WebViewClientProxyApi.WebViewClientImpl.f(
                target as WebViewClientProxyApi.WebViewClientImpl,
                payload as WebView,
                extra as String
            )
            else -> {
                val manager = target as MediaSourceRelay
                val error = payload as Pair<*, *>
                val status = extra as LoadInfo
                // The pair's first element must be an Int and its second a MediaPeriodKey; both go
                // to the owner's collector together with the load status.
                val reporter = manager.owner.collector as EventCollector
                reporter.reportLoadData(
                    error.first as Int,
                    error.second as MediaPeriodKey,
                    status
                )
            }
        }
    }
}
