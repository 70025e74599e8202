/*
 * Supplies one shared configuration callback that accepts any Configuration and returns without
 * doing anything.
 */
package app.dispatch

import android.content.res.Configuration
import kotlin.jvm.internal.Lambda

/** Ignores configuration changes. */
class ConfigChangeHandler(arity: Int) : Lambda<Unit>(arity), (Configuration) -> Unit {
    override fun invoke(configuration: Configuration) = Unit

    companion object {
        @JvmField
        val INSTANCE = ConfigChangeHandler(1)
    }
}
