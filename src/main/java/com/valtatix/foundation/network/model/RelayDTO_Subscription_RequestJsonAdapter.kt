/*
 * Converts a JSON-RPC subscription request with keys id, jsonrpc, method and params to and from
 * RelayDTO.Subscription.Request. Three of the four parameters have defaults, and each one read
 * clears its own bit in mask. All three present (mask -8) selects the plain constructor; otherwise
 * a cached reflective defaults constructor fills the gaps. params is always required, and toJson
 * writes all four keys.
 */
package com.valtatix.foundation.network.model

import com.squareup.moshi.Moshi

class RelayDTO_Subscription_RequestJsonAdapter(moshi: Moshi) : com.squareup.moshi.JsonAdapter<RelayDTO.Subscription.Request>() {

    /**
     * selectName returns 0 for id, 1 for jsonrpc, 2 for method and 3 for params.
     */
    private val options: com.squareup.moshi.JsonReader.Options = com.squareup.moshi.JsonReader.Options.of("id", "jsonrpc", "method", "params")

    private val idAdapter: com.squareup.moshi.JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(), "id")

    /**
     * One String adapter serves both jsonrpc and method, since both are unqualified Strings.
     */
    private val stringAdapter: com.squareup.moshi.JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "jsonrpc")

    private val paramsAdapter: com.squareup.moshi.JsonAdapter<RelayDTO.Subscription.Request.Params> = moshi.adapter(RelayDTO.Subscription.Request.Params::class.java, emptySet(), "params")

    @Volatile
    private var constructorRef: java.lang.reflect.Constructor<RelayDTO.Subscription.Request>? = null

    override fun fromJson(reader: com.squareup.moshi.JsonReader): RelayDTO.Subscription.Request {
        // Starts at 0L rather than null; when id is absent this placeholder is passed, but bit 0
        // stays set so the defaults constructor replaces it.
        var id: Long = 0L
        var jsonrpc: String? = null
        var method: String? = null
        var params: RelayDTO.Subscription.Request.Params? = null
        // Cleared bits mark parameters with default values that were present in the JSON
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    id = idAdapter.fromJson(reader) ?: throw com.squareup.moshi.internal.Util.unexpectedNull("id", "id", reader)
                    // -2, -3 and -5 clear bits 0, 1 and 2, one per defaultable parameter in
                    // declaration order.
                    mask = mask and -2
                }
                1 -> {
                    jsonrpc = stringAdapter.fromJson(reader) ?: throw com.squareup.moshi.internal.Util.unexpectedNull("jsonrpc", "jsonrpc", reader)
                    mask = mask and -3
                }
                2 -> {
                    method = stringAdapter.fromJson(reader) ?: throw com.squareup.moshi.internal.Util.unexpectedNull("method", "method", reader)
                    mask = mask and -5
                }
                3 -> params = paramsAdapter.fromJson(reader) ?: throw com.squareup.moshi.internal.Util.unexpectedNull("params", "params", reader)
            }
        }
        reader.endObject()
        // -1 and -2 and -3 and -5 equals -8, so this path runs only when id, jsonrpc and method
        // were all read, which also justifies both casts.
        if (mask == -8) return RelayDTO.Subscription.Request(id, jsonrpc as String, method as String, params ?: throw com.squareup.moshi.internal.Util.missingProperty("params", "params", reader))
        // Falls back to the synthetic defaults constructor when some defaults are needed
        val constructor = constructorRef ?: RelayDTO.Subscription.Request::class.java
            .getDeclaredConstructor(Long::class.javaPrimitiveType, String::class.java, String::class.java, RelayDTO.Subscription.Request.Params::class.java, Int::class.javaPrimitiveType, com.squareup.moshi.internal.Util.DEFAULT_CONSTRUCTOR_MARKER)
            .also { constructorRef = it }
        // For example JSON with only id and params gives mask -2, so the constructor uses defaults
        // for jsonrpc and method while keeping the given id.
        return constructor.newInstance(id, jsonrpc, method, params ?: throw com.squareup.moshi.internal.Util.missingProperty("params", "params", reader), mask, null)
    }

    override fun toJson(writer: com.squareup.moshi.JsonWriter, value_: RelayDTO.Subscription.Request?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        idAdapter.toJson(writer, value_.id)
        writer.name("jsonrpc")
        stringAdapter.toJson(writer, value_.jsonrpc)
        writer.name("method")
        stringAdapter.toJson(writer, value_.method)
        writer.name("params")
        paramsAdapter.toJson(writer, value_.params)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(RelayDTO.Subscription.Request)"
}
