/*
 * Converts the relay's publish acknowledgement between JSON objects and Acknowledgement values
 * using Moshi. fromJson walks the object once, matches each key to an index in options and hands
 * the value to the long, string or boolean adapter. It records in mask0 whether jsonrpc was seen,
 * then builds the value with the plain constructor or with the cached defaulting constructor.
 * toJson writes all three keys in a fixed order. The only state kept between calls is the
 * constructor, looked up on first need.
 */
package com.valtatix.foundation.network.model

import com.valtatix.foundation.network.model.RelayDTO.Publish.Result.Acknowledgement

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

@Suppress("RedundantVisibilityModifier")
public class RelayDTO_Publish_Result_AcknowledgementJsonAdapter(moshi: Moshi) : JsonAdapter<RelayDTO.Publish.Result.Acknowledgement>() {
  /**
   * selectName returns the position in this list, so 0 is id, 1 is jsonrpc and 2 is result;
   * reordering the names means reordering the when branches to match.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "jsonrpc", "result")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(), "id")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "jsonrpc")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(), "result")

  @Volatile
  private var constructorRef: Constructor<Acknowledgement>? = null

  public override fun fromJson(reader: JsonReader): RelayDTO.Publish.Result.Acknowledgement? {
    var localid: Long? = null
    var localjsonrpc: String? = null
    var localresult: Boolean? = null
    // All bits start set, and only bit 1 is ever cleared, when jsonrpc is read. A repeated key
    // overwrites the earlier value, while an explicit JSON null for any key throws unexpectedNull.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> localid = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        1 -> {
          localjsonrpc = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("jsonrpc",
              "jsonrpc", reader)
          mask0 = mask0 and (0xfffffffd.toInt())
        }
        2 -> localresult = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("result",
            "result", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // mask0 equals ~2 only when jsonrpc appeared, so no default is needed and the plain
    // constructor runs. An id or result that never appeared still throws missingProperty.
    return if (mask0 == 0xfffffffd.toInt()) {
      Acknowledgement(
        id = localid ?: throw Util.missingProperty("id", "id", reader),
        jsonrpc = localjsonrpc as String,
        result = localresult ?: throw Util.missingProperty("result", "result", reader)
      )
    } else {
      // When jsonrpc was absent, Kotlin's defaulting constructor gets mask0 and a null marker;
      // because bit 1 is still set, it puts jsonrpc's declared default in place of the null
      // passed.
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<Acknowledgement> = this.constructorRef ?: Acknowledgement::class.java.getDeclaredConstructor(Long::class.javaPrimitiveType, String::class.java, Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      localConstructor.newInstance(
          localid ?: throw Util.missingProperty("id", "id", reader),
          localjsonrpc,
          localresult ?: throw Util.missingProperty("result", "result", reader),
      mask0,
      null)
    }
  }

  public override fun toJson(writer: JsonWriter, value_: Acknowledgement?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }

    writer.beginObject()
    writer.name("id")
    longAdapter.toJson(writer, value_.id)
    writer.name("jsonrpc")
    stringAdapter.toJson(writer, value_.jsonrpc)
    writer.name("result")
    booleanAdapter.toJson(writer, value_.result)
    writer.endObject()
  }

  public override fun toString(): String = "GeneratedJsonAdapter(RelayDTO.Publish.Result.Acknowledgement)"
}
