package app.bridge

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

/** A camera permission request answered over a method channel once the outcome is known. */
class PermissionResultReporterTest {
    @Test
    fun outcomeAnswersTheRequestAndFreesThePendingState() {
        val engine = FlutterEngine()
        val pending = PendingState()
        // The host's handler: a request is pending until ResultHandler completes it with the outcome.
        MethodChannel(engine.dartExecutor, "scanner").setMethodCallHandler { call, result ->
            pending.busy = true
            pending.current = object : PermissionListener {}
            ResultHandler(pending, PermissionResultReporter(result)).complete(call.arguments as String?)
        }
        fun request(outcome: String?) = engine.dartExecutor.invokeMethod("scanner", "request", outcome)

        assertEquals(true, request(null).value)
        assertFalse(pending.busy)
        assertNull(pending.current)
        assertEquals(false, request("MOBILE_SCANNER_CAMERA_PERMISSION_DENIED").value)
        assertEquals("MOBILE_SCANNER_CAMERA_PERMISSION_REQUEST_PENDING",
            request("MOBILE_SCANNER_CAMERA_PERMISSION_REQUEST_PENDING").errorCode)
        assertEquals("MOBILE_SCANNER_GENERIC_ERROR", request("CameraAccessDenied").errorCode)
    }
}
