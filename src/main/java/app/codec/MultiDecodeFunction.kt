/*
 * Decodes single saved values into offsets, text, strokes and filter holders, turns a Sequence
 * into its iterator, or forwards an ApiMessage or dispatcher element to a library helper, as
 * [kind] chooses. Each branch casts its argument and throws on another type.
 */
package app.codec

import geometry.Offset
import io.flutter.plugins.webviewflutter.DownloadListenerProxyApi
import io.flutter.plugins.webviewflutter.WebViewClientProxyApi
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import messages.ApiMessage
import saveable.FilterHolder
import textstyle.Index
import textstyle.Stroke

/** Single-argument function whose behaviour is selected by [kind]. */
internal class MultiDecodeFunction(private val kind: Int) : Function1<Any?, Any?> {
    override fun invoke(p0: Any?): Any? = when (kind) {
        // A saved `false` stands for the sentinel offset; otherwise both floats are packed into one long.
        0 -> if (p0 == false) {
            Offset(9205357640488583168L)
        } else {
            (p0 as List<Any?>).let {
                // The first float's raw bits fill the high 32 bits and the second's the low 32.
                // Masking the low part stops a negative bit pattern from sign-extending over the
                // high half. For example, 1.0f and 2.0f give 0x3F800000_40000000.
                Offset(
                    java.lang.Float.floatToRawIntBits((it[0] as Float?)!!).toLong() shl
                        32 or (java.lang.Float.floatToRawIntBits((it[1] as Float?)!!).toLong() and 0xFFFFFFFFL),
                )
            }
        }

        1 -> TextValue((p0 as String?)!!)
        // Item 0 must be an Index and item 1 a Boolean; a null in either slot throws.
        2 -> (p0 as List<Any>).let { Stroke((it[0]!! as Index).value, (it[1]!! as Boolean)) }
        3 -> FilterHolder(p0 as Map<*, *>)
        4 -> (p0 as Sequence<*>).iterator()
        5 -> DownloadListenerProxyApi.DownloadListenerImpl.a(p0 as ApiMessage)
        6 -> WebViewClientProxyApi.WebViewClientImpl.o(p0 as ApiMessage)
        7 -> WebViewClientProxyApi.WebViewClientImpl.w(p0 as ApiMessage)
        else -> CoroutineDispatcher.Key.a(p0 as CoroutineContext.Element)
    }
}
