package app.dispatch

import android.view.View
import kotlinx.coroutines.Job

/**
 * Cancels [job] once the view is detached from its window.
 */
public class JobCancelOnDetachListener(val job: Job): View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) {
    }

    override fun onViewDetachedFromWindow(v: View) {
        // Removing itself first means the job is cancelled on the first detach only, even if the
        // view is attached again later.
        v.removeOnAttachStateChangeListener(this)
        job.cancel()
    }
}
