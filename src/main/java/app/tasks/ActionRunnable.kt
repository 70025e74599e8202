/*
 * Runs one of several unrelated actions, chosen by an integer kind, on a single target object.
 * Each branch casts the target to the type that kind expects and calls into it, so the kind and
 * the target must be paired correctly when the runnable is built. The secondary constructors fix
 * the kind for PlayerListenerBridge targets and discard their extra arguments.
 */
package app.tasks

import androidx.appcompat.widget.Toolbar
import app.core2.FrameProcessor
import app.core2.PipelineHandle
import app.inappupdate.CallbackAdapter
import capture.CaptureQueue
import com.appsflyer.internal.AFd1nSDK
import com.valtatix.appkit.ui.AppKitSheet
import common.Constants
import dispatch.ListenerEvent
import events.AnalyticsEvent
import me.didit.sdk.features.document.camera.`CameraManager$capturePhoto$2`
import notice.ToastHolder
import playback.PlayerListenerBridge
import scheduling.SchedulerImpl
import session.SessionTask
import sync.SyncJob

/**
 * A kind that does not match its target type is only detected when run() is called, where the cast
 * throws ClassCastException.
 */
class ActionRunnable(@JvmField val target: Any?, @JvmField val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> (target as MediaLoader).maybeLoad()
            1 -> {
                val processor = target as FrameProcessor
                // The lock guards both scheduledTask and pendingTask, so clearing the pending slot
                // and submitting its task happen together; a task already taken here cannot be
                // submitted again from this slot.
                synchronized(processor.lock) {
                    processor.scheduledTask = null
                    val task = processor.pendingTask
                    if (task != null) {
                        processor.pendingTask = null
                        processor.submit(task)
                    }
                }
            }
            2 -> (target as ToastHolder).toast?.show()
            // This is the only branch that accepts a null target, in which case it does nothing.
            3 -> (target as PipelineHandle?)?.flush()
            4 -> (target as CaptureQueue).issueNext()
            5 -> {
                val handle = (target as PlayerListenerBridge).owner
                Constants.TAG
                val analytics = handle.core.analytics
                // This sends event 1016 with AnalyticsEvent(15). The else branch sends 1010 with
                // ListenerEvent(15) for kind 12 and for any kind above 11.
                analytics.send(analytics.currentEventTime(), 1016, AnalyticsEvent(15))
            }
            6 -> (target as Toolbar).n()
            7 -> (target as SessionTask).execute()
            8 -> (target as AFd1nSDK).getMediationNetwork()
            9 -> {
                val job = target as SyncJob
                (job.scheduler as SchedulerImpl).post(CallbackAdapter(job, 3))
            }
            10 -> (target as AppKitSheet).dismissAllowingStateLoss()
            11 -> `CameraManager$capturePhoto$2`.a(target as (Any?, Any?) -> Any?)
            else -> {
                val handle = (target as PlayerListenerBridge).owner
                Constants.TAG
                val analytics = handle.core.analytics
                analytics.send(analytics.currentEventTime(), 1010, ListenerEvent(15))
            }
        }
    }

    /**
     * The value argument is ignored; the constructor only selects kind 12, which runs in the else
     * branch.
     */
    constructor(target: PlayerListenerBridge, value: Long) : this(target, 12)

    /**
     * The label, first and second arguments are ignored; the constructor only selects kind 5.
     */
    constructor(target: PlayerListenerBridge, label: String, first: Long, second: Long) : this(target, 5)
}
