/*
 * Converts a Failure to and from any structured format as two string elements, requestId at index
 * 0 and description at index 1. The descriptor fixes those indices and serialize writes them in
 * that order. Deserialize accepts the elements in whatever order the decoder reports them and
 * records which ones it saw in a bitmask. That bitmask is handed to Failure's constructor along
 * with the nullable values.
 */
package response

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer

@OptIn(InternalSerializationApi::class)
object FailureSerializer : GeneratedSerializer<Failure> {
    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor("com.coinbase.android.nativesdk.message.response.ResponseContent.Failure") {
            element("requestId", String.serializer().descriptor, isOptional = false)
            element("description", String.serializer().descriptor, isOptional = false)
        }

    @Suppress("DuplicatedCode")
    override fun deserialize(decoder: Decoder): Failure {
        // Every element read must go through this structure decoder, and it must be closed with
        // endStructure after the loop.
        val decoder = decoder.beginStructure(descriptor)
        // Bit 0x1 means requestId was read and 0x2 means description was read. An input holding
        // both ends at 3, while one holding only description ends at 2.
        var bitmask0 = 0
        var requestId: String? = null
        var description: String? = null

        var loop = true
        while (loop) {
            // Each pass asks for the next element index until DECODE_DONE comes back; an index
            // other than 0 or 1 throws UnknownFieldException.
            when (val i = decoder.decodeElementIndex(descriptor)) {
                CompositeDecoder.DECODE_DONE -> loop = false
                0 -> {
                    requestId = decoder.decodeStringElement(descriptor, i)
                    bitmask0 = bitmask0 or 0x1
                }
                1 -> {
                    description = decoder.decodeStringElement(descriptor, i)
                    bitmask0 = bitmask0 or 0x2
                }
                else -> throw UnknownFieldException(i)
            }
        }
        decoder.endStructure(descriptor)

        return Failure(
            requestId = requestId,
            description = description,
            seen1 = bitmask0,
        )
    }

    @Suppress("DuplicatedCode")
    override fun serialize(encoder: Encoder, value: Failure) {
        val composite = encoder.beginStructure(descriptor)
        // The indices written here must match the element order declared in the descriptor.
        composite.encodeStringElement(descriptor, 0, value.requestId)
        composite.encodeStringElement(descriptor, 1, value.description)
        composite.endStructure(descriptor)
    }

    /**
     * Lists the element serializers in descriptor index order; the type has no type parameters, so
     * the next method returns an empty array.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        String.serializer(),
        String.serializer(),
    )
    override fun typeParametersSerializers(): Array<KSerializer<*>> = emptyArray()
}
