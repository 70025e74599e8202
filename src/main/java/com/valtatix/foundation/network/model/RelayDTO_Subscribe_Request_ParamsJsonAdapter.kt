/*
 * Reads and writes the params object of a subscribe request, whose only key, topic, is converted
 * by the adapter Moshi returns for Topic under TopicQualifier. topic has no default, so fromJson
 * needs no mask and no reflective constructor. It collects the value, skips other keys and throws
 * missingProperty if topic never appeared. toJson writes that one key back.
 */
package com.valtatix.foundation.network.model

import com.valtatix.foundation.network.model.RelayDTO.Subscribe.Request.Params

import common.Topic

import qualifier.TopicQualifier

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

@Suppress("RedundantVisibilityModifier")
public class RelayDTO_Subscribe_Request_ParamsJsonAdapter(moshi: Moshi) : JsonAdapter<RelayDTO.Subscribe.Request.Params>() {
  private val options: JsonReader.Options = JsonReader.Options.of("topic")

  /**
   * Passing TopicQualifier in the annotation set selects the qualified Topic adapter rather than a
   * plain one for the type.
   */
  private val topicAdapter: JsonAdapter<Topic> = moshi.adapter(Topic::class.java, setOf(TopicQualifier()), "topic")

  public override fun fromJson(reader: JsonReader): RelayDTO.Subscribe.Request.Params? {
    var localtopic: Topic? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A JSON null for topic throws here; if topic repeats, the last value wins.
        0 -> localtopic = topicAdapter.fromJson(reader) ?: throw Util.unexpectedNull("topic",
            "topic", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return Params(
      topic = localtopic ?: throw Util.missingProperty("topic", "topic", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value_: Params?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }

    writer.beginObject()
    writer.name("topic")
    topicAdapter.toJson(writer, value_.topic)
    writer.endObject()
  }

  public override fun toString(): String = "GeneratedJsonAdapter(RelayDTO.Subscribe.Request.Params)"
}
