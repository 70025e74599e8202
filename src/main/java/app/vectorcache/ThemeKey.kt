package app.vectorcache

import android.content.res.Resources

/**
 * A key combining a theme and a resource id.
 */
data class ThemeKey(
    val theme: Resources.Theme,
    val resourceId: Int
) {
    /**
     * Only the text form is overridden, so equality and hashing still use both theme and resource
     * id.
     */
    override fun toString(): String = "Key(theme=$theme, id=$resourceId)"
}
