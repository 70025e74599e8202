/*
 * Maps one argument to a result chosen by the kind code: logging that torch control completed, a
 * constant true, a half-open range label, float wrapping, a null test, or forwarding to plugin and
 * coroutine-debug helpers.
 */
package app.camera2

import android.util.Log
import app.api.ApiMessage
import app.codec.CodecEntry
import app.logging.DebugFlags
import app.value.FloatValue
import io.flutter.plugins.webviewflutter.WebChromeClientProxyApi
import io.flutter.plugins.webviewflutter.WebViewClientProxyApi
import kotlinx.coroutines.debug.internal.DebugProbesImpl

class DispatchFunction(val kind: Int) : Function1<Any?, Any?> {

	override fun invoke(p1: Any?): Any? =
		when (kind) {
			0 -> {
				p1 as Throwable?
				if (DebugFlags.isLoggable("CXCP")) {
					Log.d("CXCP", "setTorchIfRequired: torch control completed")
				}
				Unit
			}

			1 -> {
				p1 as Unit
				true
			}

			2 -> {
				val entry = p1 as CodecEntry
				"[${entry.start}, ${entry.end})"
			}

			3 -> FloatValue(p1 as Float)

			4 -> (p1 == null)

			5 -> WebChromeClientProxyApi.WebChromeClientImpl.f(p1 as ApiMessage)

			6 -> WebViewClientProxyApi.WebViewClientImpl.x(p1 as ApiMessage)

			else -> DebugProbesImpl.a(p1 as DebugProbesImpl.CoroutineOwner<*>)
		}
}
