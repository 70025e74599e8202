/*
 * Converts a JSON-RPC error object with keys jsonrpc, error and id to and from
 * RelayDTO.Subscribe.Result.JsonRpcError. fromJson reads the keys in any order through per-field
 * delegate adapters. It clears a mask bit when jsonrpc, the only defaultable parameter, is
 * present, and then chooses between the plain constructor and a lazily cached defaults
 * constructor. toJson always emits all three keys in the order jsonrpc, error, id.
 */
package com.valtatix.foundation.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class RelayDTO_Subscribe_Result_JsonRpcErrorJsonAdapter(moshi: Moshi) :
    JsonAdapter<RelayDTO.Subscribe.Result.JsonRpcError>() {

    /**
     * The index returned by selectName follows this list: 0 is jsonrpc, 1 is error, 2 is id.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("jsonrpc", "error", "id")

    private val jsonrpcAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "jsonrpc")

    /**
     * Nested error objects are delegated to whatever adapter Moshi resolves for RelayDTO.Error.
     */
    private val errorAdapter: JsonAdapter<RelayDTO.Error> =
        moshi.adapter(RelayDTO.Error::class.java, emptySet(), "error")

    private val idAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(), "id")

    /**
     * Cached after the first lookup so later decodes that need defaults skip the reflective
     * search.
     */
    @Volatile
    private var constructorRef: Constructor<RelayDTO.Subscribe.Result.JsonRpcError>? = null

    override fun fromJson(reader: JsonReader): RelayDTO.Subscribe.Result.JsonRpcError {
        var jsonrpc: String? = null
        var error: RelayDTO.Error? = null
        var id: Long? = null
        // Cleared bits mark parameters with default values that were present in the JSON
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // Keys not in options return -1 and are skipped together with their values, so extra
            // fields do not fail decoding.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> {
                    jsonrpc = jsonrpcAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("jsonrpc", "jsonrpc", reader)
                    // jsonrpc is parameter 0, so bit 0 is cleared: -1 becomes 0xfffffffe.
                    mask = mask and 0xfffffffe.toInt()
                }

                1 -> error = errorAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("error", "error", reader)

                2 -> id = idAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
            }
        }
        reader.endObject()
        // For example {"jsonrpc":"2.0","error":{...},"id":3} leaves mask at 0xfffffffe and uses
        // the plain constructor; omitting jsonrpc leaves mask at -1 and goes to the else branch.
        if (mask == 0xfffffffe.toInt()) {
            return com.valtatix.foundation.network.model.RelayDTO.Subscribe.Result.JsonRpcError(
                jsonrpc = jsonrpc as String,
                error = error ?: throw Util.missingProperty("error", "error", reader),
                id = id ?: throw Util.missingProperty("id", "id", reader)
            )
        } else {
            // Falls back to the synthetic defaults constructor when some defaults are needed
            val localConstructor: Constructor<RelayDTO.Subscribe.Result.JsonRpcError> =
                this.constructorRef ?: RelayDTO.Subscribe.Result.JsonRpcError::class.java.getDeclaredConstructor(
                    String::class.java,
                    RelayDTO.Error::class.java,
                    Long::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
                ).also {
                    this.constructorRef = it
                }
            // A missing error or id still throws missingProperty here; only jsonrpc can fall back
            // to a default, signalled by bit 0 remaining set in mask.
            return localConstructor.newInstance(
                jsonrpc,
                error ?: throw Util.missingProperty("error", "error", reader),
                id ?: throw Util.missingProperty("id", "id", reader),
                mask,
                null
            )
        }
    }

    /**
     * A null value throws, so callers must wrap this adapter with nullSafe to write JSON null.
     */
    override fun toJson(writer: JsonWriter, value_: RelayDTO.Subscribe.Result.JsonRpcError?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("jsonrpc")
        jsonrpcAdapter.toJson(writer, value_.jsonrpc)
        writer.name("error")
        errorAdapter.toJson(writer, value_.error)
        writer.name("id")
        idAdapter.toJson(writer, value_.id)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(RelayDTO.Subscribe.Result.JsonRpcError)"
    }
}
