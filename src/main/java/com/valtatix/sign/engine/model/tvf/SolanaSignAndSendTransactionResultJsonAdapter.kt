/*
 * Reads and writes a SolanaSignAndSendTransactionResult as a JSON object with one required
 * signature string, using a String adapter obtained from Moshi. Unknown keys are skipped. A null
 * signature value and an absent signature key each raise a JsonDataException, so every returned
 * result has a non-null signature.
 */
package com.valtatix.sign.engine.model.tvf

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class SolanaSignAndSendTransactionResultJsonAdapter(moshi: Moshi) : JsonAdapter<SolanaSignAndSendTransactionResult>() {

    private val nameOptions: JsonReader.Options =
        JsonReader.Options.of("signature",)

    private val signatureAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, kotlin.collections.emptySet(), "signature")

    override fun toString(): String = "GeneratedJsonAdapter(SolanaSignAndSendTransactionResult)"

    override fun fromJson(reader: JsonReader): SolanaSignAndSendTransactionResult {
        var signature: String? = null

        reader.beginObject()//start obj
        while (reader.hasNext()) {
            when (reader.selectName(nameOptions)) {
                // For example, {"signature": null} fails here with an error naming signature and
                // the reader path.
                0 -> signature = signatureAdapter.fromJson(reader) ?: throw Util.unexpectedNull("signature", "signature", reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // signature is still null here only when the key never appeared, as in {}, which throws a
        // missing-property error.
        return SolanaSignAndSendTransactionResult(
            signature = signature ?: throw Util.missingProperty("signature", "signature", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: SolanaSignAndSendTransactionResult?) {
        // A null value is refused, so callers needing null output should wrap this adapter with
        // nullSafe().
        val value = value_ ?: throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("signature")
        signatureAdapter.toJson(writer, value.signature)
        writer.endObject()
    }

}
