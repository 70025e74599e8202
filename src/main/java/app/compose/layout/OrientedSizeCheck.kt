/*
 * Saves an OrientationState as the current offset followed by a flag that is true only for
 * Axis.Vertical.
 */
package app.compose.layout

import androidx.compose.runtime.p1_2
import app.gestures.Axis
import app.saveable.SaveScope
import kotlin.jvm.internal.t_2

// OrientationState 를 [오프셋, 세로 여부] 목록으로 저장한다.
class OrientationSaveLambda(arity: Int) : t_2<Any?>(arity), Function2<Any?, Any?, Any?> {
    override operator fun invoke(scope: Any?, value: Any?): Any? {
        scope as SaveScope
        val state = value as OrientationState
        // This order must match ValueMapper's restore kind, which reads index 0 as Float and index
        // 1 as Boolean.
        return kotlin.collections.E_2.j(state.currentOffset(), (state.orientation as p1_2<*>).value as Axis == Axis.Vertical)
    }

    companion object {
        @JvmField
        val INSTANCE = OrientationSaveLambda(2)
    }
}
