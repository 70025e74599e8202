/*
 * Converts RelayDTO.Error to and from a JSON object with a numeric "code" and a string "message"
 * through Moshi. fromJson accepts the fields in any order by matching names against options, then
 * builds the Error only if both were present. toJson always writes both fields in a fixed order.
 */
package com.valtatix.foundation.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class RelayDTO_ErrorJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<RelayDTO.Error>() {
    /**
     * The index of each name here matches a branch in fromJson: 0 for "code", 1 for "message".
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("code", "message")

    private val codeAdapter: JsonAdapter<Long> =
        moshi.adapter<Long>(Long::class.javaPrimitiveType!!, emptySet(), "code")

    private val messageAdapter: JsonAdapter<String> =
        moshi.adapter<String>(String::class.java, emptySet(), "message")

    override fun fromJson(reader: JsonReader): RelayDTO.Error? {
        var code: Long? = null
        var message: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A present field holding JSON null fails here at once, while an absent field
                // fails only after the object is closed.
                0 -> code = codeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("code",
                    "code", reader)

                1 -> message = messageAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("message", "message", reader)

                -1 -> {
                    // Unknown keys are dropped along with their values, so extra fields in the
                    // payload do not break parsing.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Both fields have no default, so a missing one throws instead of producing a partly
        // filled Error.
        return RelayDTO.Error(
            code = code ?: throw Util.missingProperty("code", "code", reader),
            message = message ?: throw Util.missingProperty("message", "message", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: RelayDTO.Error?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("code")
        codeAdapter.toJson(writer, value_.code)
        writer.name("message")
        messageAdapter.toJson(writer, value_.message)
        writer.endObject()
    }

    override fun toString(): String = buildString(36) {
        append("GeneratedJsonAdapter(").append("RelayDTO.Error").append(')')
    }
}
