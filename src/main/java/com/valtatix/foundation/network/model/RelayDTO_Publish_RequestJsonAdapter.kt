/*
 * Reads and writes the JSON form of RelayDTO.Publish.Request through Moshi, with "id", "jsonrpc",
 * "method" and a nested "params" object. While reading, fromJson clears one bit in a mask for each
 * of the first three fields it finds. If all three were found, it calls the normal constructor.
 * Otherwise it calls, by reflection, the synthetic constructor that takes the mask and fills each
 * unread field with its default. That constructor is looked up once and cached in constructorRef.
 * toJson always writes all four fields.
 */
package com.valtatix.foundation.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class RelayDTO_Publish_RequestJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<RelayDTO.Publish.Request>() {
    private val options: JsonReader.Options =
        JsonReader.Options.of("id", "jsonrpc", "method", "params")

    private val idAdapter: JsonAdapter<Long> =
        moshi.adapter<Long>(Long::class.javaPrimitiveType!!, emptySet(), "id")

    /**
     * One adapter serves both "jsonrpc" and "method", since both are non-null strings.
     */
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter<String>(String::class.java, emptySet(), "jsonrpc")

    private val paramsAdapter: JsonAdapter<RelayDTO.Publish.Request.Params> =
        moshi.adapter<RelayDTO.Publish.Request.Params>(RelayDTO.Publish.Request.Params::class.java,
            emptySet(), "params")

    /**
     * Volatile so that a constructor cached by one thread is visible to others; a race only
     * repeats the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<RelayDTO.Publish.Request>? = null

    override fun fromJson(reader: JsonReader): RelayDTO.Publish.Request? {
        // A placeholder: if "id" is absent, its mask bit stays set and the synthetic constructor
        // uses the declared default instead of this value.
        var id: Long? = 0L
        var jsonrpc: String? = null
        var method: String? = null
        var params: RelayDTO.Publish.Request.Params? = null
        // Bit 0 stands for id, bit 1 for jsonrpc and bit 2 for method. All bits start set. For
        // example, reading only id and method clears bits 0 and 2, which leaves 0xFFFFFFFA.
        var mask: Int = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    id = idAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id",
                        reader)
                    mask = mask and 1.inv()
                }
                1 -> {
                    jsonrpc = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("jsonrpc",
                        "jsonrpc", reader)
                    mask = mask and (1 shl 1).inv()
                }
                2 -> {
                    method = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("method",
                        "method", reader)
                    mask = mask and (1 shl 2).inv()
                }
                // params clears no bit because it has no default, so both construction paths
                // require it.
                3 -> params = paramsAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("params", "params", reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xFFFFFFF8 is -1 with bits 0 to 2 cleared, meaning all three defaulted fields were read,
        // so no default needs filling.
        if (mask == 0xFFFFFFF8.toInt()) {
            // All parameters with defaults were read, call the primary constructor directly.
            @Suppress("UNCHECKED_CAST")
            return RelayDTO.Publish.Request(
                id = id!!,
                jsonrpc = jsonrpc as String,
                method = method as String,
                params = params ?: throw Util.missingProperty("params", "params", reader)
            )
        } else {
            // Some parameters with defaults were absent; use the synthetic defaults constructor.
            val localConstructor: Constructor<RelayDTO.Publish.Request> = this.constructorRef
                ?: RelayDTO.Publish.Request::class.java.getDeclaredConstructor(
                    Long::class.javaPrimitiveType,
                    String::class.java,
                    String::class.java,
                    RelayDTO.Publish.Request.Params::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
                ).also { this.constructorRef = it }
            // The mask tells the synthetic constructor which arguments to replace with defaults,
            // and the trailing null fills its marker parameter.
            @Suppress("UNCHECKED_CAST")
            return localConstructor.newInstance(
                id,
                jsonrpc,
                method,
                params ?: throw Util.missingProperty("params", "params", reader),
                mask,
                /* DefaultConstructorMarker */ null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: RelayDTO.Publish.Request?) {
        // Null is rejected rather than written as JSON null; a caller that needs nulls must wrap
        // the adapter in nullSafe().
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        idAdapter.toJson(writer, value_.id)
        writer.name("jsonrpc")
        stringAdapter.toJson(writer, value_.jsonrpc)
        writer.name("method")
        stringAdapter.toJson(writer, value_.method)
        writer.name("params")
        paramsAdapter.toJson(writer, value_.params)
        writer.endObject()
    }

    override fun toString(): String = buildString(46) {
        append("GeneratedJsonAdapter(").append("RelayDTO.Publish.Request").append(')')
    }
}
