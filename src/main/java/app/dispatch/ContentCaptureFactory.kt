/*
 * Produces a content capture wrapper for the view bound as this function reference's receiver. The
 * result depends on the platform level: below 29 it is always null. From 29 it is a wrapper only
 * when the view has a session. From 30 the view is prepared through the compat shim before the
 * session is looked up.
 */
package app.dispatch

import android.os.Build
import android.view.View
import capture.ContentCaptureSessionWrapper
import capture.ContentCaptureSessions
import compat.ViewCompatShims
import kotlin.jvm.internal.FunctionReferenceImpl

/** Creates a wrapper around the bound view's content capture session, if there is one. */
class ContentCaptureFactory(
    arity: Int,
    receiver: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags), () -> Any? {
    override fun invoke(): Any? {
        // The receiver is cast here, so binding anything other than a View fails at call time with
        // ClassCastException.
        val view = this.receiver as View
        val sdk = Build.VERSION.SDK_INT
        if (sdk >= 30) {
            ViewCompatShims.prepareForContentCapture(view)
        }
        if (sdk >= 29) {
            val session = ContentCaptureSessions.sessionOf(view)
            if (session != null) {
                return ContentCaptureSessionWrapper(session, view)
            }
        }
        return null
    }
}
