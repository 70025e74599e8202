/*
 * Converts a JSON-RPC error reply to a batch subscribe, with keys jsonrpc, error and id, to and
 * from RelayDTO.BatchSubscribe.Result.JsonRpcError. fromJson gathers values into locals and
 * delegates the error object to Moshi's adapter for RelayDTO.Error. It tracks only whether jsonrpc
 * was read: if so the primary constructor runs, otherwise a default-argument constructor found by
 * reflection and cached in constructorCache. error and id are required on both paths, and toJson
 * emits the three keys in options order.
 */
package com.valtatix.foundation.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class RelayDTO_BatchSubscribe_Result_JsonRpcErrorJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<RelayDTO.BatchSubscribe.Result.JsonRpcError>() {
    private val options: JsonReader.Options = JsonReader.Options.of(
        "jsonrpc",
        "error",
        "id"
    )

    private val jsonrpcAdapter: JsonAdapter<String> =
        moshi.adapter<String>(String::class.java, emptySet(), "jsonrpc")

    private val errorAdapter: JsonAdapter<RelayDTO.Error> = moshi.adapter<RelayDTO.Error>(
        RelayDTO.Error::class.java,
        emptySet(),
        "error"
    )

    private val idAdapter: JsonAdapter<Long> = moshi.adapter<Long>(
        Long::class.javaPrimitiveType!!,
        emptySet(),
        "id"
    )

    @Volatile
    private var constructorCache: Constructor<RelayDTO.BatchSubscribe.Result.JsonRpcError>? = null

    override fun fromJson(reader: JsonReader): RelayDTO.BatchSubscribe.Result.JsonRpcError? {
        var jsonrpc: String? = null
        var error: RelayDTO.Error? = null
        // id and error must both be present; only jsonrpc has an absent-key path through mask.
        var id: Long? = null

        // mask leaves -1 only when jsonrpc is read, becoming 0xfffffffe with bit 0 cleared, bit 0
        // matching jsonrpc's place as the first constructor parameter.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> {
                    jsonrpc = jsonrpcAdapter.fromJson(reader)
                    if (jsonrpc == null) {
                        throw Util.unexpectedNull("jsonrpc", "jsonrpc", reader)
                    }
                    // Assignment rather than AND, so a repeated jsonrpc key gives the same mask.
                    mask = 0xfffffffe.toInt()
                }

                // A JSON null for error throws here; a missing error key is reported after the
                // loop.
                1 -> error = errorAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("error", "error", reader)

                2 -> {
                    id = idAdapter.fromJson(reader)
                    if (id == null) {
                        throw Util.unexpectedNull("id", "id", reader)
                    }
                }
            }
        }
        reader.endObject()

        // Example: {"jsonrpc":"2.0","error":{},"id":7} gives mask 0xfffffffe and this direct call;
        // without jsonrpc the mask stays -1 and the reflective path below is taken.
        if (mask == 0xfffffffe.toInt()) {
            return RelayDTO.BatchSubscribe.Result.JsonRpcError(
                jsonrpc!!,
                error ?: throw Util.missingProperty("error", "error", reader),
                id ?: throw Util.missingProperty("id", "id", reader)
            )
        }
        // The parameters are String, RelayDTO.Error, primitive long, the int mask and the marker
        // type, in the class's property order.
        val localConstructor: Constructor<RelayDTO.BatchSubscribe.Result.JsonRpcError> =
            this.constructorCache ?: RelayDTO.BatchSubscribe.Result.JsonRpcError::class.java.getDeclaredConstructor(
                String::class.java,
                RelayDTO.Error::class.java,
                Long::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { this.constructorCache = it }

        // id fills a primitive long slot, so a missing id must throw before reflection is
        // attempted.
        return localConstructor.newInstance(
            jsonrpc,
            error ?: throw Util.missingProperty("error", "error", reader),
            id ?: throw Util.missingProperty("id", "id", reader),
            mask,
            null
        )
    }

    override fun toJson(
        writer: JsonWriter,
        value: RelayDTO.BatchSubscribe.Result.JsonRpcError?
    ) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Keys are written as jsonrpc, error, id, the same order as options.
        writer.beginObject()
        writer.name("jsonrpc")
        jsonrpcAdapter.toJson(writer, value.jsonrpc)
        writer.name("error")
        errorAdapter.toJson(writer, value.error)
        writer.name("id")
        idAdapter.toJson(writer, value.id)
        writer.endObject()
    }

    override fun toString(): String =
        buildString(65) {
            append("GeneratedJsonAdapter(").append("RelayDTO.BatchSubscribe.Result.JsonRpcError")
            append(')')
        }
}
