/*
 * Converts the Acknowledgement result of a subscription to and from JSON with the keys id, jsonrpc
 * and result. fromJson collects the three values, and id and result must be present and non-null.
 * jsonrpc may be absent, in which case the constructor's own default supplies it. A bit mask
 * records whether jsonrpc was read; when it was not, the object is built through the Kotlin
 * synthetic defaults constructor, which is looked up by reflection once and cached. toJson always
 * writes all three keys in the same order.
 */
package com.valtatix.foundation.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class RelayDTO_Subscription_Result_AcknowledgementJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<RelayDTO.Subscription.Result.Acknowledgement>() {
    private val options: JsonReader.Options = JsonReader.Options.of("id", "jsonrpc", "result")

    private val longAdapter: JsonAdapter<Long> =
        moshi.adapter(Long::class.java, emptySet(), "id")

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "jsonrpc")

    private val booleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter(Boolean::class.java, emptySet(), "result")

    @Volatile
    private var constructorRef: Constructor<RelayDTO.Subscription.Result.Acknowledgement>? = null

    override fun toString(): String = "GeneratedJsonAdapter(RelayDTO.Subscription.Result.Acknowledgement)"

    override fun fromJson(reader: JsonReader): RelayDTO.Subscription.Result.Acknowledgement {
        var id: Long? = null
        var jsonrpc: String? = null
        var result: Boolean? = null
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
                    id = longAdapter.fromJson(reader)
                    if (id == null) throw Util.unexpectedNull("id", "id", reader)
                }
                1 -> {
                    jsonrpc = stringAdapter.fromJson(reader)
                    if (jsonrpc == null) throw Util.unexpectedNull("jsonrpc", "jsonrpc", reader)
                    // jsonrpc is the second constructor parameter, so clearing bit 1 marks it as
                    // supplied: -1 (0xFFFFFFFF) and 0xFFFFFFFD gives 0xFFFFFFFD, the value checked
                    // after the loop.
                    mask = mask and 0xfffffffd.toInt()
                }
                2 -> {
                    result = booleanAdapter.fromJson(reader)
                    if (result == null) throw Util.unexpectedNull("result", "result", reader)
                }
            }
        }
        reader.endObject()
        // Only jsonrpc carries a default, so the mask equals 0xFFFFFFFD exactly when jsonrpc was
        // read and the plain constructor can be used; the cast cannot fail because a null jsonrpc
        // already threw inside the loop.
        return if (mask == 0xfffffffd.toInt()) {
            RelayDTO.Subscription.Result.Acknowledgement(
                id = id ?: throw Util.missingProperty("id", "id", reader),
                jsonrpc = jsonrpc as String,
                result = result ?: throw Util.missingProperty("result", "result", reader)
            )
        } else {
            // The synthetic constructor takes the regular parameters, then the int mask, then a
            // marker argument, matching the types listed here.
            val localConstructor = constructorRef
                ?: RelayDTO.Subscription.Result.Acknowledgement::class.java.getDeclaredConstructor(
                    Long::class.javaPrimitiveType,
                    String::class.java,
                    Boolean::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
                ).also { constructorRef = it }
            // jsonrpc is passed as null here, and the still-set bit 1 in mask makes the
            // constructor use its default instead; the trailing null fills the marker parameter.
            localConstructor.newInstance(
                id ?: throw Util.missingProperty("id", "id", reader),
                jsonrpc,
                result ?: throw Util.missingProperty("result", "result", reader),
                mask,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value: RelayDTO.Subscription.Result.Acknowledgement?) {
        value ?: throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("id")
        longAdapter.toJson(writer, value.id)
        writer.name("jsonrpc")
        stringAdapter.toJson(writer, value.jsonrpc)
        writer.name("result")
        booleanAdapter.toJson(writer, value.result)
        writer.endObject()
    }
}
