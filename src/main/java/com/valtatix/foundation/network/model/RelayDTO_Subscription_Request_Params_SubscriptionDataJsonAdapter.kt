/*
 * Converts SubscriptionData to and from a JSON object with the keys topic, message, publishedAt,
 * attestation and tag. fromJson matches each key against a prebuilt option table and passes its
 * value to a per-type delegate adapter. It keeps each result in a local variable and builds the
 * data object only after the JSON object ends. Topic, message, publishedAt and tag are required,
 * so a missing or null value for any of them throws, while attestation may be absent or null.
 * toJson writes the same five keys in a fixed order through the same delegates.
 */
package com.valtatix.foundation.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import common.Topic
import qualifier.TopicQualifier

class RelayDTO_Subscription_Request_Params_SubscriptionDataJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<RelayDTO.Subscription.Request.Params.SubscriptionData>() {
    /**
     * selectName returns the index of a key in this table, so the numbered branches in fromJson
     * depend on this exact key order; inserting a key in the middle shifts every branch after it.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("topic", "message", "publishedAt",
        "attestation", "tag")

    /**
     * Topic is read and written through whatever adapter the Moshi instance has registered for
     * Topic with TopicQualifier, so its JSON form is decided there, not here.
     */
    private val topicAdapter: JsonAdapter<Topic> =
        moshi.adapter(Topic::class.java, setOf(TopicQualifier()), "topic")

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "message")

    private val longAdapter: JsonAdapter<Long> =
        moshi.adapter(Long::class.java, emptySet(), "publishedAt")

    /**
     * This uses the same String lookup as stringAdapter, but the declared type admits null, so
     * fromJson accepts a JSON null for attestation without throwing.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "attestation")

    private val intAdapter: JsonAdapter<Int> =
        moshi.adapter(Int::class.java, emptySet(), "tag")

    override fun toString(): String = "GeneratedJsonAdapter(RelayDTO.Subscription.Request.Params.SubscriptionData)"

    override fun fromJson(reader: JsonReader): RelayDTO.Subscription.Request.Params.SubscriptionData {
        var topic: Topic? = null
        var message: String? = null
        var publishedAt: Long? = null
        var attestation: String? = null
        var tag: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // A key that appears twice overwrites the earlier value, so the last occurrence wins.
            when (reader.selectName(options)) {
                -1 -> {
                    // Keys not in options return -1 and are consumed together with their value, so
                    // extra fields are ignored rather than failing the parse.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    topic = topicAdapter.fromJson(reader)
                    if (topic == null) {
                        throw Util.unexpectedNull("topic", "topic", reader)
                    }
                }
                1 -> {
                    message = stringAdapter.fromJson(reader)
                    if (message == null) {
                        throw Util.unexpectedNull("message", "message", reader)
                    }
                }
                2 -> {
                    publishedAt = longAdapter.fromJson(reader)
                    if (publishedAt == null) {
                        throw Util.unexpectedNull("publishedAt", "publishedAt", reader)
                    }
                }
                3 -> {
                    attestation = nullableStringAdapter.fromJson(reader)
                }
                4 -> {
                    tag = intAdapter.fromJson(reader)
                    if (tag == null) {
                        throw Util.unexpectedNull("tag", "tag", reader)
                    }
                }
            }
        }
        reader.endObject()
        // A field never seen in the object is still null here; for example, an object with topic,
        // message and publishedAt but no tag passes the loop and then throws missingProperty for
        // tag.
        return RelayDTO.Subscription.Request.Params.SubscriptionData(
            topic = topic ?: throw Util.missingProperty("topic", "topic", reader),
            message = message ?: throw Util.missingProperty("message", "message", reader),
            publishedAt = publishedAt ?: throw Util.missingProperty("publishedAt", "publishedAt", reader),
            attestation = attestation,
            tag = tag ?: throw Util.missingProperty("tag", "tag", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: RelayDTO.Subscription.Request.Params.SubscriptionData?) {
        // A null value is rejected rather than written as JSON null.
        value ?: throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("topic")
        topicAdapter.toJson(writer, value.topic)
        writer.name("message")
        stringAdapter.toJson(writer, value.message)
        writer.name("publishedAt")
        longAdapter.toJson(writer, value.publishedAt)
        writer.name("attestation")
        nullableStringAdapter.toJson(writer, value.attestation)
        writer.name("tag")
        intAdapter.toJson(writer, value.tag)
        writer.endObject()
    }
}
