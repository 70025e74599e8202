/*
 * Converts a Response to and from any structured format as two elements: requestId, a string at
 * index 0, and values, a list at index 1 handled by ListSerializer(ValuesSerializer). Serialize
 * writes both elements in descriptor order. Deserialize accepts them in any order, tracks which
 * ones arrived in a bitmask and passes that bitmask to Response's constructor.
 */
package response

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer

@OptIn(InternalSerializationApi::class)
object ResponseSerializer : GeneratedSerializer<Response> {
    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor("com.coinbase.android.nativesdk.message.response.ResponseContent.Response") {
            element("requestId", String.serializer().descriptor, isOptional = false)
            element("values", ListSerializer(ValuesSerializer).descriptor, isOptional = false)
        }

    @Suppress("DuplicatedCode")
    override fun deserialize(decoder: Decoder): Response {
        val decoder = decoder.beginStructure(descriptor)
        // Bit 0x1 means requestId was read and 0x2 means values was read. Input holding only
        // requestId ends at 1, and input holding both ends at 3.
        var bitmask0 = 0
        var requestId: String? = null
        var values: List<*>? = null

        var loop = true
        while (loop) {
            // The loop runs until DECODE_DONE; any index other than 0 or 1 throws
            // UnknownFieldException.
            when (val i = decoder.decodeElementIndex(descriptor)) {
                CompositeDecoder.DECODE_DONE -> loop = false
                0 -> {
                    requestId = decoder.decodeStringElement(descriptor, i)
                    bitmask0 = bitmask0 or 0x1
                }
                1 -> {
                    // The descriptor, serialize and childSerializers all use this same list
                    // serializer, so changing it in one place means changing it in all four.
                    values = decoder.decodeSerializableElement(descriptor, i, ListSerializer(ValuesSerializer), values)
                    bitmask0 = bitmask0 or 0x2
                }
                else -> throw UnknownFieldException(i)
            }
        }
        // Closes the structure opened before the loop and must come after the last element read.
        decoder.endStructure(descriptor)

        return Response(
            requestId = requestId,
            values = values,
            seen1 = bitmask0,
        )
    }

    @Suppress("DuplicatedCode")
    override fun serialize(encoder: Encoder, value: Response) {
        val composite = encoder.beginStructure(descriptor)
        composite.encodeStringElement(descriptor, 0, value.requestId)
        composite.encodeSerializableElement(descriptor, 1, ListSerializer(ValuesSerializer), value.values)
        composite.endStructure(descriptor)
    }

    /**
     * Lists the element serializers in descriptor index order; the next method returns an empty
     * array because Response has no type parameters.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        String.serializer(),
        ListSerializer(ValuesSerializer),
    )
    override fun typeParametersSerializers(): Array<KSerializer<*>> = emptyArray()
}
