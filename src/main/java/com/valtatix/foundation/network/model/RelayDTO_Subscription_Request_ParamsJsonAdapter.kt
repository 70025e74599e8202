/*
 * Converts a params object between JSON keys id and data and the Kotlin properties subscriptionId
 * and subscriptionData. Both properties are required and have no defaults. fromJson therefore
 * needs no mask or reflective constructor and calls the constructor directly. Error messages name
 * the Kotlin property first and the JSON key second.
 */
package com.valtatix.foundation.network.model

import model.SubscriptionId
import qualifier.SubscriptionIdQualifier
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class RelayDTO_Subscription_Request_ParamsJsonAdapter(moshi: Moshi) :
    JsonAdapter<RelayDTO.Subscription.Request.Params>() {

    /**
     * selectName returns 0 for the JSON key id and 1 for data.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "data")

    /**
     * The qualifier routes this field to the adapter registered for SubscriptionIdQualifier.
     */
    private val subscriptionIdAdapter: JsonAdapter<SubscriptionId> = moshi.adapter(SubscriptionId::class.java, setOf(SubscriptionIdQualifier()), "subscriptionId")

    private val subscriptionDataAdapter: JsonAdapter<RelayDTO.Subscription.Request.Params.SubscriptionData> = moshi.adapter(
        RelayDTO.Subscription.Request.Params.SubscriptionData::class.java, emptySet(), "subscriptionData")

    override fun fromJson(reader: JsonReader): RelayDTO.Subscription.Request.Params {
        var subscriptionId: SubscriptionId? = null
        var subscriptionData: RelayDTO.Subscription.Request.Params.SubscriptionData? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }

                // An explicit JSON null throws unexpectedNull, while a missing key is reported
                // later by missingProperty.
                0 -> subscriptionId = subscriptionIdAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("subscriptionId", "id", reader)

                1 -> subscriptionData = subscriptionDataAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("subscriptionData", "data", reader)
            }
        }
        reader.endObject()
        // Either property absent after the whole object is read throws missingProperty; unknown
        // keys were skipped and do not affect this.
        return RelayDTO.Subscription.Request.Params(
            subscriptionId = subscriptionId ?: throw Util.missingProperty("subscriptionId", "id", reader),
            subscriptionData = subscriptionData ?: throw Util.missingProperty("subscriptionData", "data", reader),
        )
    }

    /**
     * Writes the JSON names id and data rather than the property names, which mirrors the key
     * mapping used in fromJson.
     */
    override fun toJson(writer: JsonWriter, value_: RelayDTO.Subscription.Request.Params?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        subscriptionIdAdapter.toJson(writer, value_.subscriptionId)
        writer.name("data")
        subscriptionDataAdapter.toJson(writer, value_.subscriptionData)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(RelayDTO.Subscription.Request.Params)"
}
