package app.url.model

/**
 * Represents a simple URL string wrapper.
 */
data class Url(val url: String)
