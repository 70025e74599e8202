/*
 * A kind fixed by the chosen public constructor decides what invoke does. Kind 0 forwards a V_2
 * owner, a CameraFlowTask and a Boolean callback to k_2.o. Kind 1 calls f on a d0_2 owner with
 * data and an i_2 content. Both kinds pass changedFlags with bit 0 set through B_2.z and ignore
 * the changed argument.
 */
package walletui

import A0.V_2
import X0.i_2
import androidx.compose.foundation.lazy.layout.d0_2
import androidx.compose.runtime.B_2
import androidx.compose.runtime.Composer
import screens.CameraFlowTask

/**
 * The primary constructor is private, so kind is only ever 0 or 1 and always matches the stored
 * types that invoke casts to.
 */
class WalletStateContent private constructor(
    private val kind: Int,
    private val changedFlags: Int,
    private val owner: Any?,
    private val data: Any?,
    private val content: Function<*>
) : Function2<Composer, Int, Unit> {

    constructor(
        owner: V_2,
        data: CameraFlowTask,
        content: Function1<@ParameterName(name = "enabled") Boolean, Unit>,
        changedFlags: Int
    ) : this(0, changedFlags, owner, data, content)

    constructor(
        owner: d0_2,
        data: Any?,
        content: i_2,
        changedFlags: Int
    ) : this(1, changedFlags, owner, data, content)

    /**
     * else serves kind 1, the only other value the constructors can produce.
     */
    override fun invoke(composer: Composer, changed: Int): Unit = when (kind) {
        0 -> org.slf4j.helpers.k_2.o(
            owner as V_2,
            data as CameraFlowTask,
            content as Function1<@ParameterName(name = "enabled") Boolean, Unit>,
            composer,
            B_2.z(changedFlags or 1)
        )
        else -> (owner as d0_2).f(
            data,
            content as i_2,
            composer,
            B_2.z(changedFlags or 1)
        )
    }
}
