/*
 * Rebuilds a ListValue from a saved list, decoding each entry with valueItemCodec, or forwards an
 * ApiMessage to a web view helper, as [kind] chooses.
 */
package app.codec

import io.flutter.plugins.webviewflutter.JavaScriptChannel
import io.flutter.plugins.webviewflutter.WebChromeClientProxyApi
import locale.ListValue
import locale.ValueItem
import messages.ApiMessage

/** Single-argument function whose behaviour is selected by [kind]. */
internal class ListDecodeFunction(private val kind: Int) : Function1<Any?, Any?> {
    override fun invoke(p0: Any?): Any? = when (kind) {
        // A null or false entry becomes null and then fails the cast to ValueItem, so every entry
        // must decode to a value.
        0 -> ListValue(
            (p0 as List<Any?>).map { item ->
                item.takeIf { it != false }?.let {
                    (Codecs.valueItemCodec.decoder as Function1<Any, Any?>).invoke(it)
                } as ValueItem
            },
        )
        1 -> JavaScriptChannel.b(p0 as ApiMessage)
        else -> WebChromeClientProxyApi.WebChromeClientImpl.e(p0 as ApiMessage)
    }
}
