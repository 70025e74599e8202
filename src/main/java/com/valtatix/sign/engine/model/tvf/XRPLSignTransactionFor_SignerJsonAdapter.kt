/*
 * Reads and writes a Signer as a JSON object with Account, SigningPubKey and TxnSignature keys,
 * and one shared String adapter handles all three. fromJson collects values into nullable locals
 * by key index and builds the Signer once the object closes. toJson writes the keys in a fixed
 * order.
 */
package com.valtatix.sign.engine.model.tvf

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class XRPLSignTransactionFor_SignerJsonAdapter(moshi: Moshi) : JsonAdapter<XRPLSignTransactionFor.Signer>() {
    /**
     * The option order fixes the indices that selectName returns: Account is 0, SigningPubKey is 1
     * and TxnSignature is 2. Reordering this list without changing the when branches would put
     * values in the wrong fields.
     */
    val options: JsonReader.Options = JsonReader.Options.of("Account", "SigningPubKey", "TxnSignature")

    val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "Account")

    override fun fromJson(reader: JsonReader): XRPLSignTransactionFor.Signer {
        // A key that never appears leaves its local null. A repeated key overwrites the earlier
        // value, so the last one wins.
        var account: String? = null
        var signingPubKey: String? = null
        var txnSignature: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> account = stringAdapter.fromJson(reader)
                1 -> signingPubKey = stringAdapter.fromJson(reader)
                2 -> txnSignature = stringAdapter.fromJson(reader)
                -1 -> {
                    // selectName returns -1 without consuming an unmatched name, so both the name
                    // and its value must be skipped. For example, {"Fee":"12"} is passed over
                    // whole.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        return XRPLSignTransactionFor.Signer(
            account = account,
            signingPubKey = signingPubKey,
            txnSignature = txnSignature
        )
    }

    override fun toJson(writer: JsonWriter, value: XRPLSignTransactionFor.Signer?) {
        // A null Signer is rejected rather than written, and callers must wrap this adapter with
        // nullSafe() to emit nulls.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("Account")
        stringAdapter.toJson(writer, value.account)
        writer.name("SigningPubKey")
        stringAdapter.toJson(writer, value.signingPubKey)
        writer.name("TxnSignature")
        stringAdapter.toJson(writer, value.txnSignature)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(XRPLSignTransactionFor.Signer)"
}
