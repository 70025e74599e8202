@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.codec

import kotlin.coroutines.CombinedContext
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.reactive.PublishKt
import locale.ListValue
import locale.ValueItem
import saveable.EncodeContext

/** Two-argument function whose behaviour is selected by [kind]. */
internal class ContextFoldFunction(private val kind: Int) : Function2<Any?, Any?, Any?> {
    override fun invoke(p0: Any?, p1: Any?): Any? = when (kind) {
        0 -> (p1 as ListValue).items.map {
            // Every item is a locale, saved by localeCodec with the same context; an item that is
            // not a ValueItem throws.
            Codecs.encodeNonNull(it as ValueItem, Codecs.localeCodec, p0 as EncodeContext)
        }
        1 -> PublishKt.a(p0 as Throwable, p1 as CoroutineContext)
        // Adds the element to the context, keeping a continuation interceptor last.
        else -> (p0 as CoroutineContext).let { context ->
            val element = p1 as CoroutineContext.Element
            // Removing the element's key first makes an existing element of that key get replaced
            // rather than appear twice.
            val minusKey = context.minusKey(element.key)
            if (minusKey !== EmptyCoroutineContext) {
                // An interceptor still in the context is taken out and re-added as the last
                // element, after the new one.
                minusKey[ContinuationInterceptor]?.let { continuationInterceptor ->
                    minusKey.minusKey(ContinuationInterceptor).let { newCtx ->
                        if (newCtx === EmptyCoroutineContext) {
                            CombinedContext(element, continuationInterceptor)
                        } else {
                            CombinedContext(CombinedContext(newCtx, element), continuationInterceptor)
                        }
                    }
                }
                    ?: CombinedContext(minusKey, element)
            } else {
                // Nothing else was in the context, so the element alone is the result.
                element
            }
        }
    }
}
