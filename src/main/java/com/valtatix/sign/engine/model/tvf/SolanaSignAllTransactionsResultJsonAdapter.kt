/*
 * Converts a SolanaSignAllTransactionsResult to and from a JSON object whose transactions key
 * holds an array of strings. A parameterized List<String> adapter is built once from Moshi and
 * used for both reading and writing. The key is required: reading throws when it is absent or
 * null, skips every other key and only then builds the result.
 */
package com.valtatix.sign.engine.model.tvf

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class SolanaSignAllTransactionsResultJsonAdapter(moshi: Moshi) : JsonAdapter<SolanaSignAllTransactionsResult>() {

    private val nameOptions: JsonReader.Options =
        JsonReader.Options.of("transactions",)

    /**
     * The list and element types are nullable because each element comes from Moshi's String
     * handling, which can yield null for a JSON null element.
     */
    private val transactionsAdapter: JsonAdapter<List<String?>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), kotlin.collections.emptySet(), "transactions")

    override fun toString(): String = "GeneratedJsonAdapter(SolanaSignAllTransactionsResult)"

    override fun fromJson(reader: JsonReader): SolanaSignAllTransactionsResult {
        var transactions: List<String?>? = null

        reader.beginObject()//start obj
        while (reader.hasNext()) {
            when (reader.selectName(nameOptions)) {
                0 -> transactions = transactionsAdapter.fromJson(reader) ?: throw Util.unexpectedNull("transactions", "transactions", reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The cast narrows the parsed list to the List<String> type that the constructor expects.
        return SolanaSignAllTransactionsResult(
            transactions = (transactions ?: throw Util.missingProperty("transactions", "transactions", reader)) as List<String>
        )
    }

    override fun toJson(writer: JsonWriter, value_: SolanaSignAllTransactionsResult?) {
        val value = value_ ?: throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("transactions")
        transactionsAdapter.toJson(writer, value.transactions)
        writer.endObject()
    }

}
