/*
 * Session action carrying a topic together with a namespaces map.
 */
package session.model

data class UpdatedSession(val topic: String, val namespaces: LinkedHashMap<*, *>) : SessionAction()
