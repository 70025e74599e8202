/*
 * Reads and writes a SignAndExecute.Status as a JSON object holding one status string, through a
 * String adapter fetched from the given Moshi. Unrecognised keys are skipped while reading. A
 * missing or null status simply yields a null field.
 */
package com.valtatix.sign.engine.model.tvf

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class SignAndExecute_StatusJsonAdapter(moshi: Moshi) : JsonAdapter<SignAndExecute.Status>() {

    private val nameOptions: JsonReader.Options =
        JsonReader.Options.of("status",)

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, kotlin.collections.emptySet(), "status")

    override fun toString(): String = "GeneratedJsonAdapter(SignAndExecute.Status)"

    override fun fromJson(reader: JsonReader): SignAndExecute.Status {
        var status: String? = null

        reader.beginObject()//start obj
        while (reader.hasNext()) {
            when (reader.selectName(nameOptions)) {
                0 -> status = stringAdapter.fromJson(reader) //We get nullable
                -1 -> {
                    // Unknown keys such as "extra": 1 are consumed, name and value alike, so the
                    // loop can move on to the next entry.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()//end obj
        return SignAndExecute.Status(
            status = status
        )
    }

    override fun toJson(writer: JsonWriter, value_: SignAndExecute.Status?) {
        // Writing needs a non-null value, so callers with nullable values must wrap this adapter
        // with nullSafe().
        val value = value_ ?: throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("status")
        stringAdapter.toJson(writer, value.status)
        writer.endObject()
    }

}
