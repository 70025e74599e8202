/*
 * Session action carrying an event name and its data as a string.
 */
package session.model

data class SessionEvent(val name: String, val data: String) : SessionAction()
