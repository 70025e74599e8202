/*
 * A two-argument callback whose kind picks between a composable body and a coroutine launcher.
 * Kind 0 passes bits of the changed mask to the composer's T check and, on true, emits Content
 * with the three captured values. Any other kind launches a ProgressJob in the captured scope,
 * driven by the first float argument.
 */
package app.dispatch

import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import app.animation.ProgressJob
import app.motion.MotionState
import app.navigation.NavigationState
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SwitchFunction2(val first: Any?, val second: Any?, val third: Any?, val kind: Int) : Lambda<Any?>(2), Function2<Any?, Any?, Any?> {
    override fun invoke(p0: Any?, p1: Any?): Any? = when (kind) {
        0 -> {
            val argb = p0 as Composer
            val intValue = (p1 as Number).toInt()
            // The value is false only when the two low bits equal 2. For example, a mask of 2
            // gives false, while 0, 1 or 3 give true.
            val changed = (intValue and 3) != 2
            val primary = argb as ComposerImpl
            if (primary.T(intValue and 1, changed)) {
                Key2.Content(first as ComposeHostView, second as CameraState, third as Function2<Any?, Any?, Any?>, primary, 0)
            } else {
                primary.W()
            }
            Unit
        }
        else -> {
            val x = (p0 as Number).toFloat()
            (p1 as Number).toFloat()
            (first as CoroutineScope).launch(
                block = ProgressJob(x, second as MotionState, third as NavigationState, null) as suspend CoroutineScope.() -> Unit
            )
            Unit
        }
    }
}
