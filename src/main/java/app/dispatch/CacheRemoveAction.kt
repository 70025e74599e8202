/*
 * When run, removes the provider registered under key from the registry's provider map, but only
 * if shouldRemove was true at construction; otherwise invoking it does nothing.
 */
package app.dispatch

import kotlin.jvm.internal.Lambda
import savedstate.StateRegistry

/** Unregisters [key] from [cache] when [shouldRemove] is set. */
class CacheRemoveAction(
    @JvmField val shouldRemove: Boolean,
    @JvmField val cache: StateRegistry,
    @JvmField val key: String,
) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        if (this.shouldRemove) {
            val registry = this.cache
            val key = this.key
            val impl = registry.impl
            // The removal holds the registry's own lock so it cannot interleave with other code
            // that locks the same object around the map; removing a key that is absent changes
            // nothing.
            synchronized(impl.lock) {
                impl.providers.remove(key)
            }
        }
    }
}
