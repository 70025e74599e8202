package me.didit.sdk.models.session

import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * Helper to resolve a localized string field from either a plain string or a localized object.
 * Accepts: "Hello" -> "Hello", or {"en": "Hello", "es": "Hola"} -> "Hello" (en) / "Hola" (es)
 */
internal object LocalizedStringResolver {

    /**
     * Resolve a localized string from a JsonElement.
     * @param element The JsonElement (String or Map locale->string).
     * @param language The language code to resolve (e.g., "en", "es").
     * @return The resolved string, or null if input is null/empty.
     */
    fun resolve(element: JsonElement?, language: String = "en"): String? {
        if (element == null || element.isJsonNull) return null

        // Try as plain string first
        if (element.isJsonPrimitive && element.asJsonPrimitive.isString) {
            // Returned as is, so an empty string comes back empty rather than null.
            return element.asString
        }

        // Try as locale->string map
        if (element.isJsonObject) {
            // Lookup order is the requested language, then "en", then the first entry.
            val obj = element.asJsonObject
            // Try requested language
            obj.get(language)?.takeIf { it.isJsonPrimitive }?.asString?.let { return it }
            // Fallback to "en"
            obj.get("en")?.takeIf { it.isJsonPrimitive }?.asString?.let { return it }
            // Fallback to first available
            return obj.entrySet().firstOrNull()?.value?.takeIf { it.isJsonPrimitive }?.asString
        }

        // Numbers, booleans and arrays are not treated as text and resolve to null.
        return null
    }
}
