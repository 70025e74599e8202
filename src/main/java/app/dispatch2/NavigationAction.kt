package app.dispatch2

import D4.E_2
import D4.X_2
import app.navigation.NavRoute

// Merged navigation lambdas; [kind] selects which body runs against [host].
class NavigationAction(
    @JvmField val host: E_2,
    @JvmField val kind: Int,
) : () -> Any? {
    override fun invoke(): Any? {
        // Kind 0 builds a new X_2 on every call; any other kind navigates.
        return when (kind) {
            0 -> X_2()
            else -> {
                // Navigates to the change-network route, leaving the remaining options at their defaults.
                E_2.m(host, NavRoute.CHANGE_NETWORK.path, null, 6)
                // Returns Unit, so callers never receive the navigation call's result.
                Unit
            }
        }
    }
}
