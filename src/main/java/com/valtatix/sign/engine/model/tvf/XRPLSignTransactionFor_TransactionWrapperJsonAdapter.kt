/*
 * Reads and writes a TransactionWrapper, a JSON object whose one required key, tx_json, holds a
 * TransactionJson. The work for that value goes to the adapter Moshi supplies for that type.
 * Unlike the nullable fields in the sibling adapters, tx_json must be present and non-null, or
 * reading fails.
 */
package com.valtatix.sign.engine.model.tvf

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class XRPLSignTransactionFor_TransactionWrapperJsonAdapter(
    moshi: Moshi
) : JsonAdapter<XRPLSignTransactionFor.TransactionWrapper>() {
    /**
     * There is a single option, so selectName gives 0 for tx_json and -1 for any other key.
     */
    val options: JsonReader.Options = JsonReader.Options.of("tx_json")

    val txJsonAdapter: JsonAdapter<XRPLSignTransactionFor.TransactionJson> =
        moshi.adapter(XRPLSignTransactionFor.TransactionJson::class.java, emptySet(), "tx_json")

    override fun fromJson(reader: JsonReader): XRPLSignTransactionFor.TransactionWrapper {
        var txJson: XRPLSignTransactionFor.TransactionJson? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null for tx_json fails here with an unexpected-null error that
                // reports the reader's path.
                0 -> txJson = txJsonAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("tx_json", "tx_json", reader)
                -1 -> {
                    // selectName does not consume an unknown name, so both the name and its value
                    // are skipped to keep the reader aligned.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        return XRPLSignTransactionFor.TransactionWrapper(
            txJson = txJson ?: throw Util.missingProperty("tx_json", "tx_json", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: XRPLSignTransactionFor.TransactionWrapper?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("tx_json")
        txJsonAdapter.toJson(writer, value.txJson)
        writer.endObject()
    }

    override fun toString(): String =
        "GeneratedJsonAdapter(XRPLSignTransactionFor.TransactionWrapper)"
}
