/*
 * Shared stateless argument configurator that sets each navigation argument's type to
 * ArgType.DEFAULT.
 */
package navigation

import nav.ArgType
import nav.ArgumentBuilder

class NavArgumentLambda : Function1<ArgumentBuilder, Unit> {

    public override fun invoke(it: ArgumentBuilder) {
        it.setType(ArgType.DEFAULT)
    }

    companion object {
        @JvmField
        val INSTANCE = NavArgumentLambda()
    }
}
