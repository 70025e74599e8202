package session.model

/** A wallet's answer to a session request: a signed result or an error. */
sealed class SessionResponse
