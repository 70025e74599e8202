/*
 * Converts the JsonRpcError result of a subscription to and from JSON with the keys jsonrpc, error
 * and id. error is parsed by the adapter Moshi supplies for RelayDTO.Error, and both error and id
 * are required. jsonrpc is optional; when it is absent, a bit mask leads fromJson to build the
 * object through the reflective defaults constructor, so the class's default applies. That
 * constructor is cached in constructorRef after its first lookup. toJson writes all three keys in
 * that order.
 */
package com.valtatix.foundation.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class RelayDTO_Subscription_Result_JsonRpcErrorJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<RelayDTO.Subscription.Result.JsonRpcError>() {
    private val options: JsonReader.Options = JsonReader.Options.of("jsonrpc", "error", "id")

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "jsonrpc")

    private val errorAdapter: JsonAdapter<RelayDTO.Error> =
        moshi.adapter(RelayDTO.Error::class.java, emptySet(), "error")

    private val longAdapter: JsonAdapter<Long> =
        moshi.adapter(Long::class.java, emptySet(), "id")

    @Volatile
    private var constructorRef: Constructor<RelayDTO.Subscription.Result.JsonRpcError>? = null

    override fun toString(): String = "GeneratedJsonAdapter(RelayDTO.Subscription.Result.JsonRpcError)"

    override fun fromJson(reader: JsonReader): RelayDTO.Subscription.Result.JsonRpcError {
        var jsonrpc: String? = null
        var error: RelayDTO.Error? = null
        var id: Long? = null
        // Set bits tell the synthetic constructor to use the parameter's default value
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    jsonrpc = stringAdapter.fromJson(reader)
                    if (jsonrpc == null) throw Util.unexpectedNull("jsonrpc", "jsonrpc", reader)
                    // jsonrpc is the first constructor parameter, so bit 0 is cleared: -1 and
                    // 0xFFFFFFFE yields 0xFFFFFFFE, which is -2.
                    mask = mask and 0xfffffffe.toInt()
                }
                1 -> {
                    error = errorAdapter.fromJson(reader)
                    if (error == null) throw Util.unexpectedNull("error", "error", reader)
                }
                2 -> {
                    id = longAdapter.fromJson(reader)
                    if (id == null) throw Util.unexpectedNull("id", "id", reader)
                }
            }
        }
        reader.endObject()
        // A mask of -2 means jsonrpc was read and the plain constructor is called; an untouched
        // mask of -1 keeps bit 0 set, so the reflective path applies the default.
        return if (mask == 0xfffffffe.toInt()) {
            RelayDTO.Subscription.Result.JsonRpcError(
                jsonrpc = jsonrpc as String,
                error = error ?: throw Util.missingProperty("error", "error", reader),
                id = id ?: throw Util.missingProperty("id", "id", reader)
            )
        } else {
            val localConstructor = constructorRef
                ?: RelayDTO.Subscription.Result.JsonRpcError::class.java.getDeclaredConstructor(
                    String::class.java,
                    RelayDTO.Error::class.java,
                    Long::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
                ).also { constructorRef = it }
            // The required error and id are checked while the arguments are built, so a missing
            // one throws missingProperty before the constructor runs; jsonrpc goes in as null for
            // the default to replace.
            localConstructor.newInstance(
                jsonrpc,
                error ?: throw Util.missingProperty("error", "error", reader),
                id ?: throw Util.missingProperty("id", "id", reader),
                mask,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value: RelayDTO.Subscription.Result.JsonRpcError?) {
        // A null value is rejected; callers needing null output must use the nullSafe wrapper
        // named in the message.
        value ?: throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("jsonrpc")
        stringAdapter.toJson(writer, value.jsonrpc)
        writer.name("error")
        // The error object is written as a nested JSON value by the RelayDTO.Error adapter,
        // mirroring how fromJson reads it.
        errorAdapter.toJson(writer, value.error)
        writer.name("id")
        longAdapter.toJson(writer, value.id)
        writer.endObject()
    }
}
