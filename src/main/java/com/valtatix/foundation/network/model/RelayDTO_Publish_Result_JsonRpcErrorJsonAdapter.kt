/*
 * Reads and writes the JSON-RPC error reply to a publish as a JsonRpcError, with Moshi adapters
 * for the string, the nested RelayDTO.Error object and the long id. fromJson collects each known
 * key, skips unknown ones and keeps one mask bit for jsonrpc, the only property that can fall back
 * to a default. The final mask picks between the direct constructor and a reflective defaulting
 * constructor, which is cached after its first lookup. toJson emits jsonrpc, error and id in that
 * order.
 */
package com.valtatix.foundation.network.model

import com.valtatix.foundation.network.model.RelayDTO.Publish.Result.JsonRpcError

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

@Suppress("RedundantVisibilityModifier")
public class RelayDTO_Publish_Result_JsonRpcErrorJsonAdapter(moshi: Moshi) : JsonAdapter<RelayDTO.Publish.Result.JsonRpcError>() {
  /**
   * The index order fixes the bit layout: jsonrpc at index 0 owns bit 0 of mask0.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("jsonrpc", "error", "id")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "jsonrpc")

  private val errorAdapter: JsonAdapter<RelayDTO.Error> = moshi.adapter(RelayDTO.Error::class.java, emptySet(), "error")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(), "id")

  @Volatile
  private var constructorRef: Constructor<JsonRpcError>? = null

  public override fun fromJson(reader: JsonReader): RelayDTO.Publish.Result.JsonRpcError? {
    var localjsonrpc: String? = null
    var localerror: RelayDTO.Error? = null
    var localid: Long? = null
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          localjsonrpc = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("jsonrpc",
              "jsonrpc", reader)
          // This clears bit 0, so -1 becomes 0xfffffffe, the exact value the check after the loop
          // looks for.
          mask0 = mask0 and (0xfffffffe.toInt())
        }
        // The whole nested object goes to the RelayDTO.Error adapter; a JSON null here throws
        // rather than leaving the field unset.
        1 -> localerror = errorAdapter.fromJson(reader) ?: throw Util.unexpectedNull("error",
            "error", reader)
        2 -> localid = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Here jsonrpc was read, so the direct constructor is used; a missing error or id throws
    // missingProperty naming that key.
    return if (mask0 == 0xfffffffe.toInt()) {
      JsonRpcError(
        jsonrpc = localjsonrpc as String,
        error = localerror ?: throw Util.missingProperty("error", "error", reader),
        id = localid ?: throw Util.missingProperty("id", "id", reader)
      )
    } else {
      // When jsonrpc was absent, the defaulting constructor receives null for it together with
      // mask0, whose bit 0 is still set, and it substitutes the declared default.
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<JsonRpcError> = this.constructorRef ?: JsonRpcError::class.java.getDeclaredConstructor(String::class.java, RelayDTO.Error::class.java, Long::class.javaPrimitiveType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      localConstructor.newInstance(
          localjsonrpc,
          localerror ?: throw Util.missingProperty("error", "error", reader),
          localid ?: throw Util.missingProperty("id", "id", reader),
      mask0,
      null)
    }
  }

  /**
   * Only non-null values can be written; jsonrpc is always emitted, even when it holds its
   * default.
   */
  public override fun toJson(writer: JsonWriter, value_: JsonRpcError?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }

    writer.beginObject()
    writer.name("jsonrpc")
    stringAdapter.toJson(writer, value_.jsonrpc)
    writer.name("error")
    errorAdapter.toJson(writer, value_.error)
    writer.name("id")
    longAdapter.toJson(writer, value_.id)
    writer.endObject()
  }

  public override fun toString(): String = "GeneratedJsonAdapter(RelayDTO.Publish.Result.JsonRpcError)"
}
