/*
 * Converts between a JSON object with the keys type, object_id, owner and version and a
 * SignAndExecute.ObjectChange, using adapters resolved once from the given Moshi instance. Reading
 * matches each key against a prebuilt options table and holds its value in a local, skipping
 * unknown keys, and builds the object only after the closing brace. Writing emits the four keys in
 * a fixed order. Every field is optional on read, so an absent key or a JSON null leaves that
 * field null.
 */
package com.valtatix.sign.engine.model.tvf

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class SignAndExecute_ObjectChangeJsonAdapter(moshi: Moshi) : JsonAdapter<SignAndExecute.ObjectChange>() {

    private val nameOptions: JsonReader.Options = JsonReader.Options.of(
        "type", "object_id", "owner", "version",
    )

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, kotlin.collections.emptySet(), "type")
    /**
     * Uses the boxed Long type so version can be read and written as null.
     */
    private val longAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType, kotlin.collections.emptySet(), "version")

    override fun toString(): String = "GeneratedJsonAdapter(SignAndExecute.ObjectChange)"

    override fun fromJson(reader: JsonReader): SignAndExecute.ObjectChange {
        var type: String? = null
        var objectId: String?
        var owner: String? = null
        var version: Long?

        reader.beginObject()//start obj

        var options = nameOptions
        objectId = null
        version = null

        while (reader.hasNext()) {
            // A repeated key overwrites the earlier value, so two version entries keep the last
            // one.
            when (reader.selectName(options)) {
                0 -> type = stringAdapter.fromJson(reader)
                1 -> objectId = stringAdapter.fromJson(reader)
                2 -> owner = stringAdapter.fromJson(reader)
                3 -> version = longAdapter.fromJson(reader)
                -1 -> {
                    // selectName returned -1 without consuming the name, so both the name and its
                    // value must be skipped to keep the reader aligned.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()//end obj
        return SignAndExecute.ObjectChange(
            type = type, objectId = objectId, owner = owner, version = version
        )
    }

    override fun toJson(writer: JsonWriter, value_: SignAndExecute.ObjectChange?) {
        val objectChange = value_ ?: throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("type")
        stringAdapter.toJson(writer, objectChange.type)
        writer.name("object_id")
        stringAdapter.toJson(writer, objectChange.objectId)
        writer.name("owner")
        stringAdapter.toJson(writer, objectChange.owner)
        writer.name("version")
        longAdapter.toJson(writer, objectChange.version)
        writer.endObject()
    }

}
