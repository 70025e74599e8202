/*
 * Dispatches on kind to run one of several unrelated two-argument callbacks, with argument holding
 * the single captured value each one needs. Kinds 0, 1, 4, 7 and 8 render composable content from
 * a Composer passed as p1. Kind 2 writes an overlap fraction into a MutableState, kind 3 forwards
 * to a wrapped function, kind 5 answers a transition test, and kind 6 opens a database. Any other
 * kind places items. Callers must pass p1 and p2 of the types the chosen kind casts to, or a
 * ClassCastException is thrown.
 */
package app.wallet.ui4

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.updateChangedFlags
import app.di.DiScope
import app.geometry.Offset
import app.geometry.OffsetUtils
import app.layout.placement.PlacementItem
import app.layout.placement.PlacementScope
import app.layout.placement.PlacementUtil
import app.search.SearchViews
import app.search.state.SearchState
import app.sign.di.LayoutConstants
import app.sign.di.SignDatabaseModule
import app.sign.init.DatabaseCheckJob
import app.signin.WalletViews
import app.ui.render.RenderContent
import app.ui.transition.TransitionScope
import app.ui.transition.TransitionState
import app.ui.util.Content
import app.ui2.ReducerResult
import app.unit.SizeState
import app.wallet.info.InfoState
import app.wallet.ui.showInfoSection
import com.valtatix.android.internal.common.di.deleteDatabase
import com.valtatix.android.internal.common.scope
import kotlinx.coroutines.launch
import kotlin.jvm.functions.Function2

class ComposeLambda(
    val argument: Any?,
    val kind: Int
) : Function2<Any?, Any?, Any?> {

    /**
     * The flags value is discarded; only argument and kind are kept.
     */
    constructor(flags: Int, kind: Int, argument: Any?) : this(argument, kind)

    /**
     * Wraps an existing function with kind 3, so invoke forwards both arguments straight to it.
     */
    constructor(function: Function2<*, *, *>) : this(function, 3)

    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (kind) {
            0 -> {
                val composer = p1 as Composer
                showInfoSection(argument as InfoState, composer, updateChangedFlags(9))
                return Unit
            }
            1 -> {
                val composer = p1 as Composer
                WalletViews.showAccountAddress(argument as List<*>, composer, updateChangedFlags(9))
                return Unit
            }
            2 -> {
                val a = p1 as SizeState
                val b = p2 as SizeState
                val outState = argument as MutableState<Offset>
                val baseValue = LayoutConstants.baseValue

                // Centre of the overlap of a and b, as a fraction of b's width and height
                val scaleX: Float
                // When b starts at or after a's right edge there is no horizontal overlap, and the
                // fraction is 0.
                if (b.left < a.right) {
                    // When b lies wholly left of a, the fraction is pinned to 1 instead of being
                    // computed.
                    if (b.right <= a.left) {
                        scaleX = 1.0f
                    } else if (b.width() != 0) {
                        val midX = Math.max(a.left, b.left)
                        // Example: a spans 0 to 100 and b spans 50 to 150, so midX is 50 and the
                        // overlap centre is (100 + 50) / 2 = 75, giving (75 - 50) / 100 = 0.25.
                        scaleX = ((Math.min(a.right, b.right) + midX) / 2 - b.left).toFloat() / b.width()
                    } else {
                        scaleX = 0.0f
                    }
                } else scaleX = 0f

                // Starts at 1, so b lying wholly above a keeps 1, as in the horizontal case; b at
                // or below a's bottom gives 0.
                var scaleY = 1.0f
                if (b.top < a.bottom) {
                    if (b.bottom > a.top) {
                        if (b.height() != 0) {
                            val midY = Math.max(a.top, b.top)
                            scaleY = ((Math.min(a.bottom, b.bottom) + midY) / 2 - b.top).toFloat() / b.height()
                        } else {
                            scaleY = 0.0f
                        }
                    }
                } else scaleY = 0f

                // Both fractions are packed into one Offset, x first and y second, and published
                // through the state.
                outState.value = Offset(OffsetUtils.pack(scaleX, scaleY))
                return Unit
            }
            3 -> {
                @Suppress("UNCHECKED_CAST")
                val observer = argument as Function2<Any, Any, ReducerResult>
                // Both arguments must be non-null; a null one throws NullPointerException before
                // the wrapped function runs.
                return observer(p1!!, p2!!)
            }
            4 -> { (argument as Content).show(p1 as Composer, updateChangedFlags(1)); return Unit }
            5 -> {
                val current = p1 as TransitionState
                val target = p2 as TransitionState
                // True only when the current and target states are both PostExit and the scope's
                // transition is no longer running.
                return current == TransitionState.PostExit && target == TransitionState.PostExit &&
                    !(argument as TransitionScope).transition.isRunning
            }
            6 -> {
                val providerScope = p1 as DiScope
                val handleRef = argument as String
                // If the first creation or the launch throws, the database for handleRef is
                // deleted and created once more. A failure in that second attempt propagates to
                // the caller, and the check job is launched only on the first path.
                return try {
                    val signDatabase = SignDatabaseModule.createDatabase(providerScope, handleRef)
                    scope.launch(block = DatabaseCheckJob(signDatabase, providerScope, handleRef, null))
                    signDatabase
                } catch (e: Exception) {
                    deleteDatabase(providerScope, handleRef)
                    SignDatabaseModule.createDatabase(providerScope, handleRef)
                }
            }
            7 -> { (argument as RenderContent).show(p1 as Composer, updateChangedFlags(1)); return Unit }
            8 -> { SearchViews.showSearchField(argument as SearchState, p1 as Composer, updateChangedFlags(9)); return Unit }
            else -> return PlacementUtil.placeItems(p1 as PlacementScope, true, argument as Array<PlacementItem>, (p2 as Number).toFloat())
        }
    }
}
