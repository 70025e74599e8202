/*
 * Converts the acknowledgement of a batch subscribe, a JSON object with id, jsonrpc and a
 * string-list result, to and from RelayDTO.BatchSubscribe.Result.Acknowledgement. fromJson reads
 * keys in any order into locals and requires id and result on every path. Its mask records only
 * whether jsonrpc appeared: if it did, the primary constructor is called; if not, a reflectively
 * found default-argument constructor is used, cached in constructorCache after the first lookup.
 * toJson writes all three keys in the order of options.
 */
package com.valtatix.foundation.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class RelayDTO_BatchSubscribe_Result_AcknowledgementJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<RelayDTO.BatchSubscribe.Result.Acknowledgement>() {
    private val options: JsonReader.Options = JsonReader.Options.of(
        "id",
        "jsonrpc",
        "result"
    )

    private val idAdapter: JsonAdapter<Long> = moshi.adapter<Long>(
        Long::class.javaPrimitiveType!!,
        emptySet(),
        "id"
    )

    private val jsonrpcAdapter: JsonAdapter<String> =
        moshi.adapter<String>(String::class.java, emptySet(), "jsonrpc")

    /**
     * The result list is decoded through the java.util.List<String> type built by Types, with
     * String elements.
     */
    private val resultAdapter: JsonAdapter<List<String>> = moshi.adapter<List<String>>(
        Types.newParameterizedType(
            MutableList::class.java,
            String::class.java
        ), emptySet(), "result"
    )

    @Volatile
    private var constructorCache: Constructor<RelayDTO.BatchSubscribe.Result.Acknowledgement>? = null

    override fun fromJson(reader: JsonReader): RelayDTO.BatchSubscribe.Result.Acknowledgement? {
        // All locals start null; a missing id or result throws missingProperty whichever
        // constructor is used.
        var id: Long? = null
        var jsonrpc: String? = null
        var result: List<String>? = null

        // Only the jsonrpc branch changes mask; reading id or result leaves it at -1.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> {
                    // An explicit JSON null throws below; an absent id is caught later by
                    // missingProperty.
                    id = idAdapter.fromJson(reader)
                    if (id == null) {
                        throw Util.unexpectedNull("id", "id", reader)
                    }
                }

                1 -> {
                    jsonrpc = jsonrpcAdapter.fromJson(reader)
                    if (jsonrpc == null) {
                        throw Util.unexpectedNull("jsonrpc", "jsonrpc", reader)
                    }
                    // The mask is assigned rather than ANDed, so one or several jsonrpc keys give
                    // the same value, 0xfffffffd, with only bit 1 cleared.
                    mask = 0xfffffffd.toInt()
                }

                2 -> result = resultAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("result", "result", reader)
            }
        }
        reader.endObject()

        // Example: {"id":1,"jsonrpc":"2.0","result":[]} leaves mask at 0xfffffffd and takes this
        // branch; without jsonrpc the mask stays -1 and the reflective constructor is used.
        if (mask == 0xfffffffd.toInt()) {
            return RelayDTO.BatchSubscribe.Result.Acknowledgement(
                id ?: throw Util.missingProperty("id", "id", reader),
                jsonrpc!!,
                result ?: throw Util.missingProperty("result", "result", reader),
            )
        }
        // The parameter list is the three properties, an int mask and the marker type; the list
        // slot is looked up as MutableList::class.java, which is java.util.List at runtime.
        val localConstructor: Constructor<RelayDTO.BatchSubscribe.Result.Acknowledgement> =
            this.constructorCache ?: RelayDTO.BatchSubscribe.Result.Acknowledgement::class.java.getDeclaredConstructor(
                Long::class.javaPrimitiveType,
                String::class.java,
                MutableList::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { this.constructorCache = it }

        // On this path jsonrpc is null because its key was absent, and the set bit 1 of mask tells
        // the constructor it was not supplied.
        return localConstructor.newInstance(
            id ?: throw Util.missingProperty("id", "id", reader),
            jsonrpc,
            result ?: throw Util.missingProperty("result", "result", reader),
            mask,
            null
        )
    }

    override fun toJson(
        writer: JsonWriter,
        value: RelayDTO.BatchSubscribe.Result.Acknowledgement?
    ) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Keys are written as id, jsonrpc, result regardless of the order they were read in.
        writer.beginObject()
        writer.name("id")
        idAdapter.toJson(writer, value.id)
        writer.name("jsonrpc")
        jsonrpcAdapter.toJson(writer, value.jsonrpc)
        writer.name("result")
        resultAdapter.toJson(writer, value.result)
        writer.endObject()
    }

    override fun toString(): String =
        buildString(68) {
            append("GeneratedJsonAdapter(").append("RelayDTO.BatchSubscribe.Result.Acknowledgement")
            append(')')
        }
}
