/*
 * Models a JSON rule operand as one typed variant and coerces it to a string, number or list on
 * demand. The companion's from turns a Gson element into a variant, and the three getters let
 * callers compare values whatever JSON type arrived.
 */
package me.didit.sdk.models.session

import com.google.gson.JsonElement

sealed class RuleValue {
    data class StringValue(val value: String) : RuleValue()
    data class IntValue(val value: Int) : RuleValue()
    data class DoubleValue(val value: Double) : RuleValue()
    data class BoolValue(val value: Boolean) : RuleValue()
    data class ArrayValue(val value: List<String>) : RuleValue()
    data object NullValue : RuleValue()

    /**
     * Scalars use Kotlin toString, so 2.5 gives "2.5" and true gives "true"; arrays join without
     * spaces, ["a","b"] giving "a,b".
     */
    fun getStringValue(): String? = when (this) {
        is StringValue -> value
        is IntValue -> value.toString()
        is DoubleValue -> value.toString()
        is BoolValue -> value.toString()
        is ArrayValue -> value.joinToString(",")
        is NullValue -> null
    }

    /**
     * Strings parse or yield null ("abc" gives null), booleans become 1.0 or 0.0, and arrays give
     * their size, so three items yield 3.0.
     */
    fun getDoubleValue(): Double? = when (this) {
        is IntValue -> value.toDouble()
        is DoubleValue -> value
        is StringValue -> value.toDoubleOrNull()
        is BoolValue -> if (value) 1.0 else 0.0
        is ArrayValue -> value.size.toDouble()
        is NullValue -> null
    }

    /**
     * A lone string becomes a one-item list; numeric, boolean and null values give an empty list.
     */
    fun getArrayValue(): List<String> = when (this) {
        is ArrayValue -> value
        is StringValue -> listOf(value)
        else -> emptyList()
    }

    companion object {
        fun from(element: com.google.gson.JsonElement?): RuleValue {
            if (element == null || element.isJsonNull) return NullValue
            if (element.isJsonPrimitive) {
                val primitive = element.asJsonPrimitive
                if (primitive.isBoolean) return BoolValue(primitive.asBoolean)
                if (primitive.isNumber) {
                    val num = primitive.asNumber
                    // Whole-valued numbers within Int range become IntValue: 3.0 gives IntValue(3), while 2.5 stays
                    // a DoubleValue.
                    return if (num.toDouble() == num.toLong().toDouble() && num.toLong() in Int.MIN_VALUE..Int.MAX_VALUE) {
                        IntValue(num.toInt())
                    } else {
                        DoubleValue(num.toDouble())
                    }
                }
                if (primitive.isString) return StringValue(primitive.asString)
            }
            if (element.isJsonArray) {
                // Non-string elements are dropped, so ["a", 1, "b"] gives ["a", "b"]; JSON objects
                // fall through to NullValue.
                return ArrayValue(element.asJsonArray.mapNotNull { it.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString })
            }
            return NullValue
        }
    }
}
