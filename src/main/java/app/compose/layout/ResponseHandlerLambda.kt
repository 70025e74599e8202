/*
 * Picks one of four behaviours from `mode`. Mode 0 applies edit commands and forwards the new text
 * value. Mode 1 wraps received items into an EntryList. Mode 2 sets alpha, scale and transform
 * origin on a graphics layer. Any other mode logs a failed response send and passes the error on.
 * The two secondary constructors fix modes 1 and 3 and map their arguments into the shared
 * `source`, `callback` and `extra` fields. The primary constructor accepts any mode, so the caller
 * must supply objects matching the casts of that mode.
 */
@file:Suppress("UNCHECKED_CAST")

package app.compose.layout

import androidx.compose.runtime.A1_2
import com.valtatix.android.internal.common.JsonRpcResponse
import editing.EditProcessor
import engine.ResponseSender
import entries.EntryKey
import entries.EntryList
import graphics.LayerScope
import graphics.MutableLayerScope
import graphics.TransformOrigin
import input.TextInputSession
import kotlin.jvm.internal.K_2
import kotlin.jvm.internal.Lambda
import sources.EntrySource

class ResponseHandlerLambda : Lambda<Any?>, Function1<Any?, Any?> {
    @JvmField
    val mode: Int

    /**
     * `source`, `callback` and `extra` mean different things per mode, as the casts in `invoke`
     * show.
     */
    @JvmField
    val source: Any?

    @JvmField
    val callback: Any?

    @JvmField
    val extra: Any?

    constructor(source: Any?, callback: Any?, extra: Any?, mode: Int) : super(1) {
        this.mode = mode
        this.source = source
        this.callback = callback
        this.extra = extra
    }

    constructor(callback: Function1<Any?, Any?>, key: EntryKey, entrySource: EntrySource) : super(1) {
        this.mode = 1
        this.callback = callback
        this.source = key
        this.extra = entrySource
    }

    constructor(sender: ResponseSender, response: JsonRpcResponse, callback: Function1<Any?, Any?>) : super(1) {
        this.mode = 3
        this.source = sender
        this.extra = response
        this.callback = callback
    }

    override fun invoke(p1: Any?): Any? {
        when (mode) {
            0 -> {
                val commands = p1 as List<*>
                val processor = source as EditProcessor
                val onValueChange = callback as Function1<Any?, Any?>
                val session = (extra as K_2<*>).a as TextInputSession?
                val newValue = processor.apply(commands)
                // With no session only the callback receives the value; otherwise the session is
                // updated first, then the callback.
                if (session != null) {
                    session.updateState(null, newValue)
                }
                onValueChange.invoke(newValue)
                return Unit
            }
            1 -> {
                val items = p1 as List<*>
                val key = source as EntryKey
                (callback as Function1<Any?, Any?>).invoke(EntryList(key.primary, key.secondary, (extra as EntrySource).origin, items))
                return Unit
            }
            2 -> {
                val scope = p1 as LayerScope
                val scale = callback as A1_2<*>?
                val alpha = source as A1_2<*>?
                val alphaValue = if (alpha != null) (alpha.value as Number).toFloat() else 1.0f
                val layer = scope as MutableLayerScope
                layer.setAlpha(alphaValue)
                layer.setScaleX(if (scale != null) (scale.value as Number).toFloat() else 1.0f)
                layer.setScaleY(if (scale != null) (scale.value as Number).toFloat() else 1.0f)
                val origin = extra as A1_2<*>?
                layer.setTransformOrigin(if (origin != null) (origin.value as TransformOrigin).packedValue else TransformOrigin.CENTER)
                return Unit
            }
            else -> {
                // Reached by mode 3 from its constructor and by any primary-constructor mode
                // outside 0 to 2.
                val error = p1 as Throwable
                val logger = (source as ResponseSender).logger
                val id = (extra as JsonRpcResponse).id
                logger.error("Sending session response error: " + error + ", id: " + id)
                (callback as Function1<Any?, Any?>).invoke(error)
                return Unit
            }
        }
    }
}
