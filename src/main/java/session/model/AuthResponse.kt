package session.model

/** A wallet's answer to an authentication request: a result or an error. */
sealed class AuthResponse
