/*
 * Converts a JSON-RPC error reply to an unsubscribe, with the keys jsonrpc, error and id, to and
 * from JsonRpcError. The nested error object goes through the adapter Moshi supplies for
 * RelayDTO.Error. jsonrpc is the only property with a default and is tracked in bit 0 of mask0.
 * error and id are required and throw missingProperty when absent, on either constructor path.
 */
package com.valtatix.foundation.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class RelayDTO_Unsubscribe_Result_JsonRpcErrorJsonAdapter(moshi: Moshi) : JsonAdapter<RelayDTO.Unsubscribe.Result.JsonRpcError>() {
    /**
     * The key order here sets selectName indexes 0 to 2, while mask bits follow constructor
     * position; both orders happen to put jsonrpc first.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("jsonrpc", "error", "id")
    private val jsonrpcAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "jsonrpc")
    private val errorAdapter: JsonAdapter<RelayDTO.Error> = moshi.adapter(RelayDTO.Error::class.java, emptySet(), "error")
    private val idAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType!!, emptySet(), "id")
    @Volatile
    private var cachedConstructor: Constructor<RelayDTO.Unsubscribe.Result.JsonRpcError>? = null
    override fun fromJson(reader: JsonReader): RelayDTO.Unsubscribe.Result.JsonRpcError {
        // Each cleared bit marks a parameter with a default value that was present in the JSON
        var mask0 = -1
        reader.beginObject()
        var jsonrpc: String? = null
        var error: RelayDTO.Error? = null
        var id: Long? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    jsonrpc = jsonrpcAdapter.fromJson(reader)
                    if (jsonrpc == null) throw Util.unexpectedNull("jsonrpc", "jsonrpc", reader)
                    // jsonrpc is constructor parameter 0, so it clears bit 0 (value 1).
                    mask0 = mask0 and 1.inv()
                }
                1 -> {
                    error = errorAdapter.fromJson(reader)
                    // error and id clear no bit: a JSON null throws here, and an absent key throws
                    // after the loop.
                    if (error == null) throw Util.unexpectedNull("error", "error", reader)
                }
                2 -> {
                    id = idAdapter.fromJson(reader)
                    if (id == null) throw Util.unexpectedNull("id", "id", reader)
                }
            }
        }
        reader.endObject()
        // ~0 shl 1 clears only bit 0, so equality means jsonrpc was read. Example:
        // {"error":{...},"id":3} leaves mask0 at -1, so the else branch runs and the class default
        // supplies jsonrpc.
        if (mask0 == 0x0.inv().shl(1)) {
            return RelayDTO.Unsubscribe.Result.JsonRpcError(
                jsonrpc = jsonrpc as String, error = error ?: throw Util.missingProperty("error", "error", reader), id =
                    id ?: throw Util.missingProperty("id", "id", reader)
            )
        } else {
            // The reflective lookup normally happens once per adapter instance, after which
            // cachedConstructor is reused; there is no lock, so two first calls running at the
            // same time may each do the lookup and store the result.
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<RelayDTO.Unsubscribe.Result.JsonRpcError> =
                this.cachedConstructor ?: RelayDTO.Unsubscribe.Result.JsonRpcError::class.java.getDeclaredConstructor(
                    String::class.java, RelayDTO.Error::class.java, Long::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
                ).also { this.cachedConstructor = it }
            val localConstructor2: Constructor<RelayDTO.Unsubscribe.Result.JsonRpcError> = localConstructor as
                Constructor<RelayDTO.Unsubscribe.Result.JsonRpcError>
            // jsonrpc may be null here; in that case bit 0 is set, so the defaults constructor
            // ignores the null and uses the class default.
            return localConstructor2.newInstance(
                jsonrpc, error ?: throw Util.missingProperty("error", "error", reader), id ?: throw Util.missingProperty(
                    "id", "id", reader
                ), mask0, null
            )
        }
    }

    /**
     * Writes jsonrpc, error and id in that fixed order; a null value throws, so writing a nullable
     * value needs nullSafe().
     */
    override fun toJson(writer: JsonWriter, value: RelayDTO.Unsubscribe.Result.JsonRpcError?) {
        if (value == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("jsonrpc")
        jsonrpcAdapter.toJson(writer, value.jsonrpc)
        writer.name("error")
        errorAdapter.toJson(writer, value.error)
        writer.name("id")
        idAdapter.toJson(writer, value.id)
        writer.endObject()
    }

    /**
     * 62 only sets the builder's starting capacity; the label names the target type.
     */
    override fun toString(): String = buildString(62) {
        this@buildString.append("GeneratedJsonAdapter").append('(').append("RelayDTO.Unsubscribe.Result.JsonRpcError").append(')')
    }
}
