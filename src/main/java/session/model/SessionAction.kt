package session.model

/** What happened to a wallet session: the base of the session events in this package. */
sealed class SessionAction
