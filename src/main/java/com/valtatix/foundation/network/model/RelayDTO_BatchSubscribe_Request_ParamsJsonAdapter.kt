/*
 * Converts RelayDTO.BatchSubscribe.Request.Params to and from a JSON object with a single topics
 * key holding a list of strings. Any other key is skipped on read, and topics must be present and
 * non-null.
 */
package com.valtatix.foundation.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class RelayDTO_BatchSubscribe_Request_ParamsJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<RelayDTO.BatchSubscribe.Request.Params>() {
    private val options: JsonReader.Options = JsonReader.Options.of("topics")

    /**
     * Types.newParameterizedType with MutableList::class.java builds the java.util.List<String>
     * type, which Moshi resolves to a list adapter that decodes each string element.
     */
    private val topicsAdapter: JsonAdapter<List<String>> = moshi.adapter<List<String>>(
        Types.newParameterizedType(
            MutableList::class.java,
            String::class.java
        ),
        emptySet(),
        "topics"
    )

    override fun fromJson(reader: JsonReader): RelayDTO.BatchSubscribe.Request.Params? {
        // No mask is kept because the one property has no absent-key path: a missing key ends in
        // missingProperty and a JSON null in unexpectedNull.
        var topics: List<String>? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> topics = topicsAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("topics", "topics", reader)
            }
        }
        reader.endObject()
        // If topics appears twice, the last list read is kept; e.g. {"topics":["a"],"x":1} yields
        // Params(["a"]).
        return topics?.let {
            RelayDTO.BatchSubscribe.Request.Params(it)
        } ?: throw Util.missingProperty("topics", "topics", reader)
    }

    override fun toJson(
        writer: JsonWriter,
        value: RelayDTO.BatchSubscribe.Request.Params?
    ) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Exactly one key is written, and an empty list still appears as [].
        writer.beginObject()
        writer.name("topics")
        topicsAdapter.toJson(writer, value.topics)
        writer.endObject()
    }

    override fun toString(): String =
        buildString(60) {
            append("GeneratedJsonAdapter(").append("RelayDTO.BatchSubscribe.Request.Params")
            append(')')
        }
}
