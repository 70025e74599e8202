/*
 * Converts a subscribe acknowledgement JSON object with keys id, jsonrpc and result to and from
 * RelayDTO.Subscribe.Result.Acknowledgement. fromJson reads each key through a delegate adapter
 * built once per instance. It tracks in a bit mask whether jsonrpc, the one defaultable parameter,
 * appeared, then calls either the plain constructor or a cached reflective defaults constructor.
 * toJson writes all three keys back in a fixed order.
 */
package com.valtatix.foundation.network.model

import model.SubscriptionId
import qualifier.SubscriptionIdQualifier
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class RelayDTO_Subscribe_Result_AcknowledgementJsonAdapter(moshi: Moshi) :
    JsonAdapter<RelayDTO.Subscribe.Result.Acknowledgement>() {

    /**
     * selectName returns an index into this list, so 0 is id, 1 is jsonrpc and 2 is result, and
     * the when branches below depend on this order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "jsonrpc", "result")

    private val idAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(),"id")

    private val jsonrpcAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "jsonrpc")

    /**
     * The SubscriptionIdQualifier annotation makes Moshi pick the adapter registered for that
     * qualifier, not an unqualified SubscriptionId adapter.
     */
    private val resultAdapter: JsonAdapter<SubscriptionId> = moshi.adapter(SubscriptionId::class.java, setOf(SubscriptionIdQualifier()), "result")

    /**
     * Filled on the first decode that lacks jsonrpc; concurrent first calls may each look it up,
     * and later calls reuse whichever was stored.
     */
    @Volatile
    private var constructorRef: Constructor<RelayDTO.Subscribe.Result.Acknowledgement>? = null

    override fun fromJson(reader: JsonReader): RelayDTO.Subscribe.Result.Acknowledgement {
        var id: Long? = null
        var jsonrpc: String? = null
        var result: SubscriptionId? = null
        // Cleared bits mark parameters with default values that were present in the JSON
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // Unknown keys give -1 and are skipped with their values; a repeated known key
            // overwrites the earlier value, and an explicit null throws unexpectedNull.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> id = idAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)

                1 -> {
                    jsonrpc = jsonrpcAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("jsonrpc", "jsonrpc", reader)
                    // Clears bit 1, jsonrpc's parameter position, so -1 becomes 0xfffffffd.
                    mask = mask and 0xfffffffd.toInt()
                }

                2 -> result = resultAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("result", "result", reader)
            }
        }
        reader.endObject()
        // Matches only when jsonrpc was read, which is also why the jsonrpc as String cast holds;
        // a missing id or result throws missingProperty in either branch.
        return if (mask == 0xfffffffd.toInt()) {
            RelayDTO.Subscribe.Result.Acknowledgement(
                id = id ?: throw Util.missingProperty("id", "id", reader),
                jsonrpc = jsonrpc as String,
                result = result ?: throw Util.missingProperty("result", "result", reader)
            )
        } else {
            // Falls back to the synthetic defaults constructor when some defaults are needed
            val localConstructor: Constructor<RelayDTO.Subscribe.Result.Acknowledgement> = this.constructorRef ?:
            RelayDTO.Subscribe.Result.Acknowledgement::class.java.getDeclaredConstructor(
                Long::class.javaPrimitiveType, String::class.java, SubscriptionId::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER
            )
                .also { this.constructorRef = it }

            // mask still has bit 1 set here, telling the defaults constructor to use jsonrpc's
            // default; the final null fills the marker parameter.
            localConstructor.newInstance(
                id ?: throw Util.missingProperty("id", "id", reader),
                jsonrpc,
                result ?: throw Util.missingProperty("result", "result", reader),
                mask, null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: RelayDTO.Subscribe.Result.Acknowledgement?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        idAdapter.toJson(writer, value_.id)
        writer.name("jsonrpc")
        jsonrpcAdapter.toJson(writer, value_.jsonrpc)
        writer.name("result")
        resultAdapter.toJson(writer, value_.result)
        writer.endObject()
    }
    override fun toString(): String {
        return "GeneratedJsonAdapter(RelayDTO.Subscribe.Result.Acknowledgement)"
    }
}
