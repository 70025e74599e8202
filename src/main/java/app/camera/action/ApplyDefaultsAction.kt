/*
 * Writes Unit under ActionsHolder.action, which requires the given scope to also be a
 * ChannelWriter.
 */
package app.camera.action

import app.channel.ActionsHolder
import app.channel.ChannelScope
import app.channel.ChannelWriter

object ApplyDefaultsAction : Function1<ChannelScope, Unit> {
    override fun invoke(scope: ChannelScope) {
        (scope as ChannelWriter).write(ActionsHolder.action, Unit)
    }
}
