/*
 * Session parameters; properties and scopedProperties default to null when they are omitted.
 */
package session.model

data class SessionParams(
    val requiredNamespaces: kotlin.collections.P_2,
    val optionalNamespaces: Map<*, *>?,
    val properties: Map<String, String>? = null,
    val scopedProperties: Map<String, String>? = null
)
