/*
 * Converts the params object of an unsubscribe request, with the keys topic and id, to and from
 * Params, which holds the id value as subscriptionId. Both values go through adapters that Moshi
 * finds by qualifier annotation, so their wire form depends on the adapters registered for
 * TopicQualifier and SubscriptionIdQualifier. Both keys are required.
 */
package com.valtatix.foundation.network.model

import model.SubscriptionId
import common.Topic
import qualifier.SubscriptionIdQualifier
import qualifier.TopicQualifier
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class RelayDTO_Unsubscribe_Request_ParamsJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<RelayDTO.Unsubscribe.Request.Params>() {
    /**
     * Index 1 is the JSON key id, which fills the subscriptionId property.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("topic", "id")

    private val topicAdapter: JsonAdapter<Topic> =
        moshi.adapter(
            Topic::class.java,
            setOf(TopicQualifier()),
            "topic"
        )

    private val subscriptionIdAdapter: JsonAdapter<SubscriptionId> =
        moshi.adapter(
            SubscriptionId::class.java,
            setOf(SubscriptionIdQualifier()),
            "subscriptionId"
        )

    override fun fromJson(reader: JsonReader): RelayDTO.Unsubscribe.Request.Params {
        var topic: Topic? = null
        var id: SubscriptionId? = null

        reader.beginObject()

        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }

                // An explicit JSON null throws here at once; an absent key is reported only after
                // the loop.
                0 -> topic = topicAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "topic",
                    "topic",
                    reader
                )

                1 -> id = subscriptionIdAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "subscriptionId",
                    "id",
                    reader
                )
            }
        }

        reader.endObject()

        // A missing key throws missingProperty. The first argument names the Kotlin property and
        // the second the JSON key, so a missing id is reported as subscriptionId with key id.
        return RelayDTO.Unsubscribe.Request.Params(
            topic = topic ?: throw Util.missingProperty("topic", "topic", reader),
            subscriptionId = id ?: throw Util.missingProperty("subscriptionId", "id", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: RelayDTO.Unsubscribe.Request.Params?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("topic")
        topicAdapter.toJson(writer, value.topic)
        writer.name("id")
        // Written under the key id, so the output reads back through index 1 of options.
        subscriptionIdAdapter.toJson(writer, value.subscriptionId)
        writer.endObject()
    }

    override fun toString(): String =
        "GeneratedJsonAdapter(RelayDTO.Unsubscribe.Request.Params)"
}
