/*
 * Captures a host task, a title, five callbacks and changed flags, so the same call can be
 * repeated later with identical inputs. Invoking it ignores the passed changed value and forwards
 * everything, plus the composer, to k_2.a.
 */
package walletui

import androidx.compose.runtime.B_2
import androidx.compose.runtime.Composer
import screens.CameraFlowTask

class ScreenContent(
    private val host: CameraFlowTask,
    private val title: String,
    private val onBack: Function1<@ParameterName(name = "enabled") Boolean, Unit>,
    private val onSelect: Function0<Unit>,
    private val onConfirm: Function0<Unit>,
    private val onChange: Function1<Any?, Unit>,
    private val onDismiss: Function0<Unit>,
    private val changedFlags: Int
) : Function2<Composer, Int, Unit> {
    /**
     * or 1 sets bit 0 before B_2.z, e.g. 6 becomes 7 and 7 stays 7.
     */
    override fun invoke(composer: Composer, changed: Int) = org.slf4j.helpers.k_2.a(
        host,
        title,
        onBack,
        onSelect,
        onConfirm,
        onChange,
        onDismiss,
        composer,
        B_2.z(changedFlags or 1)
    )
}
