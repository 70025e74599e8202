/*
 * Maps a SignTransaction.SignatureResult to and from a JSON object with the keys signature and
 * transactionBytes, using one String adapter per property from the same Moshi. signature is
 * optional and may be null. transactionBytes must be present and non-null, and reading enforces
 * this with Moshi's Util errors before the constructor runs.
 */
package com.valtatix.sign.engine.model.tvf

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class SignTransaction_SignatureResultJsonAdapter(moshi: Moshi) : JsonAdapter<SignTransaction.SignatureResult>() {

    private val nameOptions: JsonReader.Options =
        JsonReader.Options.of("signature", "transactionBytes",)

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, kotlin.collections.emptySet(), "signature")
    private val transactionBytesAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, kotlin.collections.emptySet(), "transactionBytes")

    override fun toString(): String = "GeneratedJsonAdapter(SignTransaction.SignatureResult)"

    override fun fromJson(reader: JsonReader): SignTransaction.SignatureResult {
        var signature: String? = null
        var transactionBytes: String? = null

        reader.beginObject()//start obj
        while (reader.hasNext()) {
            when (reader.selectName(nameOptions)) {
                0 -> signature = stringAdapter.fromJson(reader) //We get nullable
                // An explicit JSON null for transactionBytes fails here with a JsonDataException
                // that names the property and the reader path.
                1 -> transactionBytes = transactionBytesAdapter.fromJson(reader) ?: throw Util.unexpectedNull("transactionBytes", "transactionBytes", reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()//end obj
        // An absent transactionBytes fails here instead. For example, {"signature":"s"} throws a
        // missing-property error, while {"transactionBytes":"t"} gives signature = null.
        return SignTransaction.SignatureResult(
            signature = signature,
            transactionBytes = transactionBytes ?: throw Util.missingProperty("transactionBytes", "transactionBytes", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: SignTransaction.SignatureResult?) {
        // A null value is rejected rather than written, so use nullSafe() for nullable values.
        val value = value_ ?: throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("signature")
        stringAdapter.toJson(writer, value.signature)
        writer.name("transactionBytes")
        transactionBytesAdapter.toJson(writer, value.transactionBytes)
        writer.endObject()
    }

}
