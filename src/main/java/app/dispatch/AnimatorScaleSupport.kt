/*
 * Keeps one StateFlow per Context that tracks the global animator duration scale setting, and
 * looks up a composition context stored in a view's tag. On the first request for a context, a
 * content observer is built around a conflated channel and a main-looper handler, and the flow
 * body receives the resolver, setting URI, observer and channel. Each flow is shared in MainScope
 * and starts with the setting's value read at creation time, or 1 when the setting is absent.
 * Access to the cache is synchronized on the map itself.
 */
package app.dispatch

import android.content.Context
import android.os.Looper
import android.provider.Settings.Global
import android.view.View
import androidx.compose.runtime.x_2
import handlers.Handlers
import java.util.LinkedHashMap
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn

object AnimatorScaleSupport {

    /**
     * Entries are only ever added here, so every Context passed in stays referenced, together with
     * its flow, for as long as this object lives.
     */
    @JvmField
    val durationScaleFlows = LinkedHashMap<Context, StateFlow<Float>>()

    /**
     * Returns a [StateFlow] of animator duration scale changes for [context], with the current
     * value as the initial item. One flow is created and cached per context.
     */
    @JvmStatic
    fun animatorDurationScale(context: Context): StateFlow<Float> =
        synchronized(durationScaleFlows) {
            durationScaleFlows.getOrPut(context) {
                val contentResolver = context.contentResolver
                val uri = Global.getUriFor(Global.ANIMATOR_DURATION_SCALE)
                // A conflated channel keeps at most one pending Unit, so several change
                // notifications that arrive before they are consumed collapse into one.
                val channel = Channel<Unit>(Channel.CONFLATED)
                val handler = Handlers.createAsync(Looper.getMainLooper())
                val observer = DurationScaleObserver(channel, handler)
                // WhileSubscribed with default arguments runs the upstream only while the flow has
                // collectors, and it restarts on the next subscription.
                flow(DurationScaleFlowBlock(contentResolver, uri, observer, channel, context, null)).stateIn(
                    MainScope(),
                    started = SharingStarted.WhileSubscribed(),
                    initialValue = Global.getFloat(context.contentResolver, Global.ANIMATOR_DURATION_SCALE, 1f)
                )
            }
        }

    /**
     * The safe cast returns null when the tag is absent or holds a value of another type.
     */
    @JvmStatic
    fun findCompositionContext(view: View): x_2? =
        view.getTag(R.id.androidx_compose_ui_view_composition_context) as? x_2
}
