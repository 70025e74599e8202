/*
 * Writes an incoming value into the held state according to variant. Variant 0 stores a list and
 * tolerates a null state. Any other variant stores a PickerItem and throws through !! when state
 * is null. Both paths return Unit.
 */
package app.compose.layout

import picker.PickerItem

class StateUpdater(
    @JvmField val state: androidx.compose.runtime.n0_2<Any?>?,
    @JvmField val variant: Int
) : kotlin.jvm.internal.t_2(1), Function1<Any?, Any?> {
    override fun invoke(value: Any?): Any? {
        when (variant) {
            0 -> {
                val list = value as List<*>?
                val state = this.state
                if (state != null) {
                    state.value = list
                }
                return Unit
            }
            else -> {
                val item = value as PickerItem
                state!!.value = item
                return Unit
            }
        }
    }
}
