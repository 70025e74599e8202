/*
 * Reads and writes a TakerPays amount as a JSON object with currency, issuer and value keys, each
 * a String handled by one shared adapter. Reading gathers the three values into nullable locals by
 * selectName index and builds the TakerPays once the object closes. Writing emits the keys in that
 * same order.
 */
package com.valtatix.sign.engine.model.tvf

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class XRPLSignTransaction_TakerPaysJsonAdapter(moshi: Moshi) : JsonAdapter<XRPLSignTransaction.TakerPays>() {
    /**
     * Indices 0, 1 and 2 map to currency, issuer and value in the when below, so this list and the
     * branches must change together.
     */
    val options: JsonReader.Options =
        JsonReader.Options.of("currency", "issuer", "value")

    /**
     * The "currency" name only labels this adapter, and the same instance also reads and writes
     * issuer and value.
     */
    val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "currency")

    override fun fromJson(reader: JsonReader): XRPLSignTransaction.TakerPays {
        var currency: String? = null
        var issuer: String? = null
        // All three locals start null, so {"currency":"USD"} gives a TakerPays whose issuer and
        // value are null. A repeated key keeps its last value.
        var value: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> currency = stringAdapter.fromJson(reader)
                1 -> issuer = stringAdapter.fromJson(reader)
                2 -> value = stringAdapter.fromJson(reader)
                -1 -> {
                    // An unmatched name is not consumed by selectName, so the name and then its
                    // value are skipped.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        return XRPLSignTransaction.TakerPays(
            currency = currency,
            issuer = issuer,
            value = value
        )
    }

    override fun toJson(writer: JsonWriter, value: XRPLSignTransaction.TakerPays?) {
        // A null TakerPays throws instead of being written, and nullSafe() must wrap this adapter
        // when nulls should be emitted.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("currency")
        stringAdapter.toJson(writer, value.currency)
        writer.name("issuer")
        stringAdapter.toJson(writer, value.issuer)
        writer.name("value")
        stringAdapter.toJson(writer, value.value)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(XRPLSignTransaction.TakerPays)"
}
