/*
 * Calls unsetFlag(false) on a host, but only while it is active.
 */
package app.core

import kotlin.jvm.functions.Function1

object SetFlagUnsetIfActive : Function1<Host, Unit> {
    override fun invoke(host: Host) {
        if (host.isActive()) {
            host.unsetFlag(false)
        }
    }
}
