/*
 * Turns one saved or incoming value into an object, with [kind] picking the conversion: wrapping
 * an Int in a Holder, rebuilding TaggedValues from a two-item list, or handing an ApiMessage or
 * coroutine context element on to a helper. Each cast throws if the argument has another type.
 */
package app.codec

import font.Holder
import io.flutter.plugins.webviewflutter.WebChromeClientProxyApi
import io.flutter.plugins.webviewflutter.WebViewClientProxyApi
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import messages.ApiMessage

/** Single-argument function whose behaviour is selected by [kind]. */
internal class InstanceDecodeFunction(private val kind: Int) : Function1<Any?, Any?> {
    override fun invoke(p0: Any?): Any? = when (kind) {
        0 -> Holder(p0 as Int)
        1 -> (p0 as List<Any?>).let {
            // Item 0 must be a non-null String; item 1 is decoded by pointCodec unless it is null
            // or a saved false, and then the second field is null.
            TaggedValues(
                it[0]!! as String,
                it[1]?.takeIf { value -> value != false }?.let { value ->
                    (Codecs.pointCodec.decoder as Function1<Any, Any?>).invoke(value) as ParsedValue?
                },
            )
        }

        2 -> WebChromeClientProxyApi.WebChromeClientImpl.a(p0 as ApiMessage)
        3 -> WebViewClientProxyApi.WebViewClientImpl.p(p0 as ApiMessage)
        else -> ExecutorCoroutineDispatcher.Key.a(p0 as CoroutineContext.Element)
    }
}
