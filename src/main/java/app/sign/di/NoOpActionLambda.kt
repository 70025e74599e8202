/*
 * Shared ChannelScope action that does nothing; CounterTextLambda passes it as its property block.
 */
package app.sign.di

import properties.ChannelScope

object NoOpActionLambda : Function1<ChannelScope, Unit> {
    override fun invoke(p1: ChannelScope) {}
}
