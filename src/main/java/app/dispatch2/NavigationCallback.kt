/*
 * Acts as one single-argument callback whose field meanings depend on kind. Kind 0 sets a shared
 * boolean flag, then passes the received back-stack entry, along with entry and an optional
 * Bundle, to the controller's a method. Any other kind walks a list of thresholds and builds one
 * block for each element. It runs blocks until one returns true and keeps the outcome in the
 * received object's a flag.
 */
package app.dispatch2

import D4.E_2
import D4.O_2
import D4.n_2
import android.os.Bundle
import java.io.Serializable
import java.util.ArrayList
import kotlin.jvm.internal.Ref

// Merged single-argument lambdas; [kind] selects which body runs.
class NavigationCallback(
    @JvmField val target: Serializable,
    @JvmField val controller: Any?,
    @JvmField val entry: Any?,
    @JvmField val args: Any?,
    @JvmField val kind: Int,
) : (Any?) -> Unit {

    override fun invoke(input: Any?) {
        when (kind) {
            0 -> {
                val backStackEntry = input as n_2
                // Records that the callback fired before forwarding to the controller.
                val sawDestinationChange = target as Ref.BooleanRef
                // The flag is set before the controller call, so it reads true even if that call
                // throws.
                sawDestinationChange.element = true
                val composeUtils = controller as E_2
                composeUtils.a(
                    entry as O_2,
                    args as Bundle?,
                    backStackEntry,
                    emptyList(),
                )
                return
            }
            else -> {
                val forkingPoint = input as Od.Q_2
                @Suppress("UNCHECKED_CAST")
                val thresholds = target as ArrayList<Sd.e_2>
                for (element in thresholds) {
                    val block = Od.e_2(controller as Od.W_2?, entry as Pd.b_2?, element, args as Sd.e_2?, 0)
                    // Once a branch has succeeded the remaining ones are skipped.
                    if (forkingPoint.a) {
                        continue
                    }
                    // With three elements where the second block returns true, the third block is
                    // built but never invoked.
                    forkingPoint.a = block.invoke() as Boolean
                }
                return
            }
        }
    }
}
