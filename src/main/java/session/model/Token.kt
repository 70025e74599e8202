/*
 * Token descriptor whose decimal count defaults to 18 when not given.
 */
package session.model

data class Token(val name: String, val symbol: String, val decimal: Int = 18)
