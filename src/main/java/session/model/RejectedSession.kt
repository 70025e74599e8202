/*
 * Session action recording a rejected topic together with its reason text.
 */
package session.model

data class RejectedSession(val topic: String, val reason: String) : SessionAction()
