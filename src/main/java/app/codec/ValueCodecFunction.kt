/*
 * Decodes a saved two-item list into a Size or into LabeledValues, or forwards an ApiMessage to a
 * web view client helper, as [kind] chooses.
 */
package app.codec

import io.flutter.plugins.webviewflutter.WebChromeClientProxyApi
import io.flutter.plugins.webviewflutter.WebViewClientProxyApi
import messages.ApiMessage
import textstyle.Size
import units.Packed

/** Single-argument function whose behaviour is selected by [kind]. */
internal class ValueCodecFunction(private val kind: Int) : Function1<Any?, Any?> {
    override fun invoke(p0: Any?): Any? = when (kind) {
        0 -> (p0 as List<Any?>).let {
            // Both slots are decoded by packedCodec and only their bits are kept. A null in either
            // slot throws, and a saved false is passed to the decoder unchanged.
            Size(
                (it[0]?.let { value -> (Codecs.packedCodec.decoder as Function1<Any, Any?>).invoke(value) } as Packed?)!!.bits,
                (it[1]?.let { value -> (Codecs.packedCodec.decoder as Function1<Any, Any?>).invoke(value) } as Packed?)!!.bits,
            )
        }

        // This uses the same layout as TaggedValues: a required String label, then a point that is
        // null when missing or saved as false.
        1 -> (p0 as List<Any?>).let {
            LabeledValues(
                it[0]!! as String,
                it[1]?.takeIf { value -> value != false }?.let { value ->
                    (Codecs.pointCodec.decoder as Function1<Any, Any?>).invoke(value) as ParsedValue?
                },
            )
        }

        2 -> WebChromeClientProxyApi.WebChromeClientImpl.h(p0 as ApiMessage)
        3 -> WebViewClientProxyApi.WebViewClientImpl.r(p0 as ApiMessage)
        else -> WebViewClientProxyApi.WebViewClientImpl.B(p0 as ApiMessage)
    }
}
