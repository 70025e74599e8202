/*
 * Turns subscribe requests into JSON objects and back with Moshi, using separate adapters for the
 * long id, for strings and for the nested Params object. id, jsonrpc and method can fall back to
 * defaults, so fromJson clears one bit of mask0 for each one it reads. If all three were present,
 * the plain constructor runs; otherwise the reflective defaulting constructor, cached on first
 * use, fills in the rest. params has no default and must be present. toJson writes all four keys
 * every time.
 */
package com.valtatix.foundation.network.model

import com.valtatix.foundation.network.model.RelayDTO.Subscribe.Request

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

@Suppress("RedundantVisibilityModifier")
public class RelayDTO_Subscribe_RequestJsonAdapter(moshi: Moshi) : JsonAdapter<RelayDTO.Subscribe.Request>() {
  private val options: JsonReader.Options = JsonReader.Options.of("id", "jsonrpc", "method", "params")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(), "id")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "jsonrpc")

  private val paramsAdapter: JsonAdapter<Request.Params> = moshi.adapter(Request.Params::class.java, emptySet(), "params")

  @Volatile
  private var constructorRef: Constructor<Request>? = null

  public override fun fromJson(reader: JsonReader): RelayDTO.Subscribe.Request? {
    // id starts at 0L rather than null, so the reflective call always has a number for its
    // primitive long slot. When id is absent, bit 0 stays set and the constructor uses id's
    // default in its place.
    var localid: Long? = 0L
    var localjsonrpc: String? = null
    var localmethod: String? = null
    var localparams: Request.Params? = null
    // Bits 0, 1 and 2 stand for id, jsonrpc and method; params has no bit.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          localid = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
          mask0 = mask0 and (1.inv())
        }
        1 -> {
          localjsonrpc = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("jsonrpc",
              "jsonrpc", reader)
          mask0 = mask0 and (2.inv())
        }
        2 -> {
          localmethod = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("method",
              "method", reader)
          mask0 = mask0 and (4.inv())
        }
        // An explicit null for params throws here, while a missing params key is caught after the
        // loop.
        3 -> localparams = paramsAdapter.fromJson(reader) ?: throw Util.unexpectedNull("params",
            "params", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffff8 is -1 with the low three bits cleared, which happens only when id, jsonrpc and
    // method were all read. For example, a body with just method and params leaves 0xfffffffb, so
    // the defaulting path fills in id and jsonrpc.
    return if (mask0 == 0xfffffff8.toInt()) {
      Request(
        id = localid!!,
        jsonrpc = localjsonrpc as String,
        method = localmethod as String,
        params = localparams ?: throw Util.missingProperty("params", "params", reader)
      )
    } else {
      // On this path localjsonrpc and localmethod may be null; the set bits in mask0 tell the
      // constructor to ignore those arguments and use defaults.
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<Request> = this.constructorRef ?: Request::class.java.getDeclaredConstructor(Long::class.javaPrimitiveType, String::class.java, String::class.java, Request.Params::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      localConstructor.newInstance(
          localid,
          localjsonrpc,
          localmethod,
          localparams ?: throw Util.missingProperty("params", "params", reader),
      mask0,
      null)
    }
  }

  public override fun toJson(writer: JsonWriter, value_: Request?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }

    writer.beginObject()
    writer.name("id")
    longAdapter.toJson(writer, value_.id)
    writer.name("jsonrpc")
    // One string adapter serves both jsonrpc and method, since both are plain strings with no
    // qualifier.
    stringAdapter.toJson(writer, value_.jsonrpc)
    writer.name("method")
    stringAdapter.toJson(writer, value_.method)
    writer.name("params")
    paramsAdapter.toJson(writer, value_.params)
    writer.endObject()
  }

  public override fun toString(): String = "GeneratedJsonAdapter(RelayDTO.Subscribe.Request)"
}
