/*
 * Converts a JSON-RPC batch subscribe request between JSON and RelayDTO.BatchSubscribe.Request
 * using Moshi. It reads the keys id, jsonrpc, method and params, and writes them back in that
 * order. fromJson collects values into locals and records in a bit mask which of the first three
 * keys appeared. It then calls the primary constructor, or, when any of those keys were absent, a
 * reflectively found default-argument constructor kept in constructorCache. The field adapters
 * come from the Moshi instance passed in and serve both directions; method reuses the String
 * adapter built for jsonrpc.
 */
package com.valtatix.foundation.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class RelayDTO_BatchSubscribe_RequestJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<RelayDTO.BatchSubscribe.Request>() {
    /**
     * Option indices 0 to 3 follow this key order, and the when branches in fromJson rely on it,
     * so reordering the keys means renumbering the branches.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "id",
        "jsonrpc",
        "method",
        "params"
    )

    /**
     * Built for the primitive long type, matching the long parameter that both constructors take
     * for id.
     */
    private val idAdapter: JsonAdapter<Long> = moshi.adapter<Long>(
        Long::class.javaPrimitiveType!!,
        emptySet(),
        "id"
    )

    private val jsonrpcAdapter: JsonAdapter<String> =
        moshi.adapter<String>(String::class.java, emptySet(), "jsonrpc")

    private val paramsAdapter: JsonAdapter<RelayDTO.BatchSubscribe.Request.Params> =
        moshi.adapter<RelayDTO.BatchSubscribe.Request.Params>(
            RelayDTO.BatchSubscribe.Request.Params::class.java,
            emptySet(),
            "params"
        )

    @Volatile
    private var constructorCache: Constructor<RelayDTO.BatchSubscribe.Request>? = null

    override fun fromJson(reader: JsonReader): RelayDTO.BatchSubscribe.Request? {
        // id starts at 0L rather than null, so the reflective call below always receives a
        // non-null value for the primitive long slot; when the key is absent, bit 0 of mask stays
        // set.
        var id: Long? = 0L
        var jsonrpc: String? = null
        var method: String? = null
        var params: RelayDTO.BatchSubscribe.Request.Params? = null

        // All bits start set; reading id, jsonrpc or method clears bit 0, 1 or 2, so a set bit
        // marks a property the JSON did not supply.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are skipped together with their values, so extra fields in the
                    // payload are ignored.
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> {
                    id = idAdapter.fromJson(reader)
                    if (id == null) {
                        // An explicit JSON null throws here with the reader's path, while an
                        // absent key is handled after the loop.
                        throw Util.unexpectedNull("id", "id", reader)
                    }
                    mask = mask and 0x1.inv()
                }

                1 -> {
                    jsonrpc = jsonrpcAdapter.fromJson(reader)
                    if (jsonrpc == null) {
                        throw Util.unexpectedNull("jsonrpc", "jsonrpc", reader)
                    }
                    mask = mask and 0x2.inv()
                }

                2 -> {
                    method = jsonrpcAdapter.fromJson(reader)

                    if (method == null) {
                        throw Util.unexpectedNull("method", "method", reader)
                    }
                    mask = mask and 0x4.inv()
                }

                // params clears no mask bit; its absence is caught by missingProperty on both
                // construction paths.
                3 -> params = paramsAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("params", "params", reader)
            }
        }
        reader.endObject()

        // 0xfffffff8 is -1 with bits 0 to 2 cleared, reached only when id, jsonrpc and method were
        // all read, so the !! below cannot fail. A repeated key overwrites its local but leaves
        // the mask unchanged.
        if (mask == 0xfffffff8.toInt()) {
            return RelayDTO.BatchSubscribe.Request(
                id!!,
                jsonrpc!!,
                method!!,
                params ?: throw Util.missingProperty("params", "params", reader),
            )
        }
        // Example: with id and method present but jsonrpc absent, mask is -1 with bits 0 and 2
        // cleared, 0xfffffffa; bit 1 stays set and tells this constructor that jsonrpc was not
        // supplied.
        val localConstructor: Constructor<RelayDTO.BatchSubscribe.Request> =
            this.constructorCache ?: RelayDTO.BatchSubscribe.Request::class.java.getDeclaredConstructor(
                Long::class.javaPrimitiveType,
                String::class.java,
                String::class.java,
                RelayDTO.BatchSubscribe.Request.Params::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { this.constructorCache = it }

        // The trailing null fills the marker parameter, and the mask travels in the int slot just
        // before it.
        return localConstructor.newInstance(
            id,
            jsonrpc,
            method,
            params ?: throw Util.missingProperty("params", "params", reader),
            mask,
            null
        )
    }

    override fun toJson(
        writer: JsonWriter,
        value: RelayDTO.BatchSubscribe.Request?
    ) {
        // A null value is refused rather than written as JSON null; nullable output needs the
        // nullSafe() wrapper.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // All four keys are always written, in the same order as options.
        writer.beginObject()
        writer.name("id")
        idAdapter.toJson(writer, value.id)
        writer.name("jsonrpc")
        jsonrpcAdapter.toJson(writer, value.jsonrpc)
        writer.name("method")
        jsonrpcAdapter.toJson(writer, value.method)
        writer.name("params")
        paramsAdapter.toJson(writer, value.params)
        writer.endObject()
    }

    override fun toString(): String =
        buildString(53) {
            append("GeneratedJsonAdapter(").append("RelayDTO.BatchSubscribe.Request")
            append(')')
        }

}
