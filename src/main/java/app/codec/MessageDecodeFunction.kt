/*
 * Decodes saved lists back into color lists and layout specs, unwraps an Entry, forwards an
 * ApiMessage to a web view client helper, or registers JSON element descriptors, as [kind]
 * chooses. The list decoders use codecs from Codecs and StyleCodecs and read list positions in a
 * fixed order, so that order must match how the values were saved. In optional slots a saved false
 * is treated like null. Required slots use !!, so a missing value throws instead of producing a
 * partial object.
 */
package app.codec

import descriptors.CameraConfigBuilder
import io.flutter.plugins.webviewflutter.WebViewClientProxyApi
import jsonelement.ArrayDescriptorFunction
import jsonelement.DeferredDescriptor
import literals.LiteralDescriptorFunction
import messages.ApiMessage
import model.Entry
import objects.ObjectDescriptorFunction
import primitives.PrimitiveDescriptorFunction
import saveable.NullDescriptorFunction
import textstyle.Align
import textstyle.Height
import textstyle.Shadow
import textstyle.Size
import textstyle.Stroke
import textstyle.Weight
import textstyle.Width
import units.Packed

/** Single-argument function whose behaviour is selected by [kind]. */
internal class MessageDecodeFunction(private val kind: Int) : Function1<Any?, Any?> {
    override fun invoke(p0: Any?): Any? = when (kind) {
        // Every color is required: a null or false entry becomes null and the !! throws, so the
        // result list never holds null.
        0 -> (p0 as List<Any?>).map { item ->
            item.takeIf { it != false }?.let {
                (Codecs.colorCodec.decoder as Function1<Any, Any?>).invoke(it) as ColorValue?
            }!!
        }

        // Slots 0, 1 and 7 hold already wrapped values that are unwrapped with .value. Slot 2 is
        // required and decoded by packedCodec, keeping only its bits. Slots 3, 4, 5 and 8 are
        // optional and stay null when missing or false. Slot 6 is required, goes through timeCodec
        // and must come back as a Weight.
        1 -> (p0 as List<Any?>).let {
            LayoutSpec(
                (it[0]!! as Width).value,
                (it[1]!! as Height).value,
                ((Codecs.packedCodec.decoder as Function1<Any, Any?>).invoke(it[2]!!) as Packed?)!!.bits,
                it[3]?.takeIf { value -> value != false }?.let { value ->
                    (Codecs.gradientCodec.decoder as Function1<Any, Any?>).invoke(value) as Size?
                },
                it[4]?.takeIf { value -> value != false }?.let { value ->
                    (StyleCodecs.styleCodec.decoder as Function1<Any, Any?>).invoke(value) as StyleValue?
                },
                it[5]?.takeIf { value -> value != false }?.let { value ->
                    (Codecs.weightCodec.decoder as Function1<Any, Any?>).invoke(value) as Shadow?
                },
                (it[6]!!.takeIf { value -> value != false }?.let { value ->
                    (StyleCodecs.timeCodec.decoder as Function1<Any, Any?>).invoke(value)
                }!! as Weight).value,
                (it[7]!! as Align).value,
                it[8]?.takeIf { value -> value != false }?.let { value ->
                    (StyleCodecs.zoneCodec.decoder as Function1<Any, Any?>).invoke(value) as Stroke?
                },
            )
        }

        2 -> (p0 as Entry).value
        3 -> WebViewClientProxyApi.WebViewClientImpl.t(p0 as ApiMessage)
        4 -> WebViewClientProxyApi.WebViewClientImpl.A(p0 as ApiMessage)
        // Registers the JSON element kinds on the descriptor builder.
        else -> (p0 as CameraConfigBuilder).let {
            // Each JSON kind is added under its name with a DeferredDescriptor that wraps a
            // descriptor function with its own kind number. The names go in this order: primitive,
            // null, literal, object, array.
            CameraConfigBuilder.element(
                it,
                "JsonPrimitive",
                DeferredDescriptor(PrimitiveDescriptorFunction(3)),
            )
            CameraConfigBuilder.element(it, "JsonNull", DeferredDescriptor(NullDescriptorFunction(4)))
            CameraConfigBuilder.element(
                it,
                "JsonLiteral",
                DeferredDescriptor(LiteralDescriptorFunction(1)),
            )
            CameraConfigBuilder.element(
                it,
                "JsonObject",
                DeferredDescriptor(ObjectDescriptorFunction(2)),
            )
            CameraConfigBuilder.element(it, "JsonArray", DeferredDescriptor(ArrayDescriptorFunction(0)))
            // Unit is returned explicitly so this branch yields a value like the others.
            Unit
        }
    }
}
