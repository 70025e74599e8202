/*
 * Converts the JSON-RPC acknowledgement for an unsubscribe, with the keys id, jsonrpc and result,
 * to and from Acknowledgement. Only jsonrpc has a default, so fromJson tracks only that property
 * in mask0. It uses the plain constructor when jsonrpc was present and otherwise the reflective
 * defaults constructor kept in cachedConstructor. id and result are required on both paths.
 */
package com.valtatix.foundation.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class RelayDTO_Unsubscribe_Result_AcknowledgementJsonAdapter(moshi: Moshi) : JsonAdapter<RelayDTO.Unsubscribe.Result.Acknowledgement>() {
    private val options: JsonReader.Options = JsonReader.Options.of("id", "jsonrpc", "result")
    private val idAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType!!, emptySet(), "id")
    private val jsonrpcAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "jsonrpc")
    private val resultAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType!!, emptySet(), "result")
    @Volatile
    private var cachedConstructor: Constructor<RelayDTO.Unsubscribe.Result.Acknowledgement>? = null
    override fun fromJson(reader: JsonReader): RelayDTO.Unsubscribe.Result.Acknowledgement {
        // Each cleared bit marks a parameter with a default value that was present in the JSON
        var mask0 = -1
        reader.beginObject()
        // id starts as null; a missing id throws missingProperty before either constructor runs,
        // so no null reaches its primitive long slot.
        var id: Long? = null
        var jsonrpcField: String? = null
        var result: Boolean? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    id = idAdapter.fromJson(reader)
                    if (id == null) throw Util.unexpectedNull("id", "id", reader)
                }
                1 -> {
                    jsonrpcField = jsonrpcAdapter.fromJson(reader)
                    if (jsonrpcField == null) throw Util.unexpectedNull("jsonrpc", "jsonrpc", reader)
                    // jsonrpc is constructor parameter 1, so it clears bit 1 (value 2), not bit 0.
                    mask0 = mask0 and 2.inv()
                }
                2 -> {
                    result = resultAdapter.fromJson(reader)
                    if (result == null) throw Util.unexpectedNull("result", "result", reader)
                }
            }
        }
        reader.endObject()
        // 2.inv() has every bit set except bit 1, so this holds only when jsonrpc was read.
        // Example: {"id":7,"result":true} leaves mask0 at -1, so the else branch passes -1 as the
        // mask and the class default fills jsonrpc.
        if (mask0 == 2.inv()) {
            return RelayDTO.Unsubscribe.Result.Acknowledgement(
                id = id ?: throw Util.missingProperty("id", "id", reader), jsonrpc = jsonrpcField as
                    String, result = result ?: throw Util.missingProperty("result", "result", reader)
            )
        } else {
            // The lookup lists the three parameter types, then the int mask, then
            // DefaultConstructorMarker, which is the shape of Kotlin's synthetic defaults
            // constructor; the trailing null passed below fills the marker slot.
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<RelayDTO.Unsubscribe.Result.Acknowledgement> =
                this.cachedConstructor ?: RelayDTO.Unsubscribe.Result.Acknowledgement::class.java.getDeclaredConstructor(
                    Long::class.javaPrimitiveType, String::class.java, Boolean::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER
                ).also { this.cachedConstructor = it }
            val localConstructor2: Constructor<RelayDTO.Unsubscribe.Result.Acknowledgement> = localConstructor as
                Constructor<RelayDTO.Unsubscribe.Result.Acknowledgement>
            // id and result are checked again here, so a missing one throws the same error as on
            // the plain path.
            return localConstructor2.newInstance(
                id ?: throw Util.missingProperty("id", "id", reader), jsonrpcField, result ?: throw Util.missingProperty(
                    "result", "result", reader
                ), mask0, null
            )
        }
    }

    /**
     * Always writes all three keys in the order id, jsonrpc, result, including jsonrpc when its
     * value came from the default.
     */
    override fun toJson(writer: JsonWriter, value: RelayDTO.Unsubscribe.Result.Acknowledgement?) {
        if (value == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("id")
        idAdapter.toJson(writer, value.id)
        writer.name("jsonrpc")
        jsonrpcAdapter.toJson(writer, value.jsonrpc)
        writer.name("result")
        resultAdapter.toJson(writer, value.result)
        writer.endObject()
    }

    /**
     * 65 is only the builder's starting capacity; the result is
     * GeneratedJsonAdapter(RelayDTO.Unsubscribe.Result.Acknowledgement).
     */
    override fun toString(): String = buildString(65) {
        this@buildString.append("GeneratedJsonAdapter").append('(').append("RelayDTO.Unsubscribe.Result.Acknowledgement").append(')')
    }
}
