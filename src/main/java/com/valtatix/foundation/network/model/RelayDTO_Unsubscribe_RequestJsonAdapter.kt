/*
 * Reads and writes the JSON object for an unsubscribe request, with the keys id, jsonrpc, method
 * and params. fromJson reads each key once and stores its value in a local. For each property that
 * has a default and is found, it clears one bit of mask0. It then chooses between the plain
 * constructor and Kotlin's synthetic defaults constructor, which it finds by reflection and keeps
 * in cachedConstructor. toJson writes all four keys in a fixed order through the same child
 * adapters.
 */
package com.valtatix.foundation.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class RelayDTO_Unsubscribe_RequestJsonAdapter(moshi: Moshi) : JsonAdapter<RelayDTO.Unsubscribe.Request>() {
    /**
     * These positions are the indexes selectName returns, so they must match the when branches
     * below: 0 is id, 1 is jsonrpc, 2 is method and 3 is params.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "jsonrpc", "method", "params")
    private val idAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType!!, emptySet(), "id")
    private val jsonrpcAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "jsonrpc")
    private val paramsAdapter: JsonAdapter<RelayDTO.Unsubscribe.Request.Params> = moshi.adapter(RelayDTO.Unsubscribe.Request.Params::class.java, emptySet(), "params")
    @Volatile
    private var cachedConstructor: Constructor<RelayDTO.Unsubscribe.Request>? = null
    override fun fromJson(reader: JsonReader): RelayDTO.Unsubscribe.Request {
        // Each cleared bit marks a parameter with a default value that was present in the JSON
        var mask0 = -1
        reader.beginObject()
        // Starts at 0L instead of null so that, when id is absent, the primitive long slot of the
        // defaults constructor still gets a non-null argument; bit 0 stays set, so the class
        // default replaces it.
        var id: Long? = 0L
        var jsonrpcField: String? = null
        var methodField: String? = null
        var paramsField: RelayDTO.Unsubscribe.Request.Params? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // An unknown key is skipped together with its value, so extra fields in the
                    // input are ignored.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    id = idAdapter.fromJson(reader)
                    if (id == null) throw Util.unexpectedNull("id", "id", reader)
                    mask0 = mask0 and 1.inv()
                }
                1 -> {
                    jsonrpcField = jsonrpcAdapter.fromJson(reader)
                    if (jsonrpcField == null) throw Util.unexpectedNull("jsonrpc", "jsonrpc", reader)
                    mask0 = mask0 and 2.inv()
                }
                2 -> {
                    // method is also a String, so it reuses the jsonrpc adapter.
                    methodField = jsonrpcAdapter.fromJson(reader)
                    if (methodField == null) throw Util.unexpectedNull("method", "method", reader)
                    mask0 = mask0 and 4.inv()
                }
                3 -> {
                    paramsField = paramsAdapter.fromJson(reader)
                    // params has no default, so it clears no bit; if the key is absent, that is
                    // caught only after the loop, by missingProperty.
                    if (paramsField == null) throw Util.unexpectedNull("params", "params", reader)
                }
            }
        }
        reader.endObject()
        // ~0 shl 3 has bits 0 to 2 clear, so this holds only when id, jsonrpc and method were all
        // read. Example: input with only id and params leaves mask0 as ...11111110, with bits 1
        // and 2 still set, so the else branch runs and the class defaults fill jsonrpc and method.
        if (mask0 == 0x0.inv().shl(3)) {
            return RelayDTO.Unsubscribe.Request(
                id = id as Long,
                jsonrpc = jsonrpcField as String,
                method = methodField as String,
                params = paramsField ?: throw Util.missingProperty("params", "params", reader)
            )
        } else {
            // Bit n of mask0 matches constructor parameter n. The types listed must follow
            // declaration order, then the int mask, then DefaultConstructorMarker, whose slot gets
            // the trailing null below.
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<RelayDTO.Unsubscribe.Request> =
                this.cachedConstructor ?: RelayDTO.Unsubscribe.Request::class.java.getDeclaredConstructor(
                    Long::class.javaPrimitiveType, String::class.java, String::class.java,
                    RelayDTO.Unsubscribe.Request.Params::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER
                ).also { this.cachedConstructor = it }
            val localConstructor2: Constructor<RelayDTO.Unsubscribe.Request> = localConstructor as Constructor<RelayDTO.Unsubscribe.Request>
            return localConstructor2.newInstance(
                id,
                jsonrpcField,
                methodField,
                (paramsField ?: throw Util.missingProperty("params", "params", reader)), mask0, null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value: RelayDTO.Unsubscribe.Request?) {
        // A null value is refused here; a caller that must write null has to wrap this adapter
        // with nullSafe().
        if (value == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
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

    /**
     * Returns a fixed label that names the target type; 50 only sets the builder's starting
     * capacity.
     */
    override fun toString(): String = buildString(50) {
        this@buildString.append("GeneratedJsonAdapter").append('(').append("RelayDTO.Unsubscribe.Request").append(')')
    }
}
