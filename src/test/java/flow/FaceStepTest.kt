package flow

import android.Manifest
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.VideoView
import androidx.camera.core.CameraSelector
import androidx.camera.view.PreviewView
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.layout.LayoutInfo
import com.google.gson.JsonParser
import local.stub.device.CameraStandIn
import local.stub.server.faceMatchProcessingMs
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testing.Flow
import testing.StandIn
import testing.WithCamera
import testing.startFlow

/** The face steps: intro, passive selfie with the front camera, its upload, active liveness, backend processing. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [testing.ShadowMatrixBitmap::class])
class FaceStepTest : WithCamera() {
    @After
    fun close() {
        faceMatchProcessingMs = 3000L
        testing.closeFlows()
    }

    /** Starts [workflow] and continues from the start screen to the face intro, a wall in front of the front camera. */
    private fun toIntro(workflow: String): Flow {
        val flow = startFlow(workflow)
        flow.waitFor("Continue")
        flow.click("Continue")
        flow.waitFor("Face verification")
        flow.showFace(width = 0f, height = 0f)
        return flow
    }

    @Test
    fun introContinuesToPassiveCaptureOrActiveLiveness() {
        val passive = toIntro("wf-face")
        val video = passive.views().filterIsInstance<VideoView>().single()
        val uri = shadowOf(video).videoURIString
        assertEquals("android.resource://${passive.activity.packageName}/${me.didit.sdk.R.raw.face_scan}", uri)
        passive.click("Continue")
        passive.waitForDrawn("Scanning your face")
        assertTrue(passive.views().none { it is WebView })
        testing.closeFlows()

        val active = toIntro("wf-face-active")
        active.click("Continue")
        val web = active.liveness()
        assertEquals("${StandIn.server.baseUrl}/en/session/${active.session.token}?client=example-sdk", shadowOf(web).lastLoadedUrl)
        assertTrue(active.views().none { it is PreviewView })
    }

    @Test
    fun passiveCaptureGuidesAndTakesTheSelfie() {
        val flow = toIntro("wf-face")
        flow.click("Continue")
        flow.waitForDrawn("Place your head inside the oval")
        flow.showFace(width = 0.25f, height = 0.15f)
        flow.waitForDrawn("Move closer")
        flow.showFace()
        flow.waitForDrawn("Done!")
        flow.waitFor("Verify your email", 20_000)
        assertEquals("EMAIL", flow.session.currentStep)
        // One still, taken automatically, sent with the video the server asks for.
        assertEquals(1, CameraStandIn.stills.size)
    }

    @Test
    fun rejectedSelfieShowsItsReasonAndAManualRetakeGoesOn() {
        val flow = toIntro("wf-face")
        flow.click("Continue")
        flow.showFace(face = 0xFF2A2018.toInt(), wall = 0xFFB4BEC8.toInt())
        flow.waitForDrawn("Your face is too dark.")
        assertEquals("LIVENESS", flow.session.currentStep)
        // Too small for the detector to take it, but a face the server accepts: the shutter takes it.
        flow.showFace(width = 0.25f, height = 0.15f)
        // The video starts a second of the wall clock after the retry: the shutter comes a second into it, as a person takes.
        val wall = System.currentTimeMillis() + 2000
        flow.click("Try again")
        flow.waitForDrawn("Move closer")
        val clock = android.os.SystemClock.uptimeMillis() + 2000
        flow.pumpDrawn { android.os.SystemClock.uptimeMillis() > clock && System.currentTimeMillis() > wall }
        flow.click("Capture")
        flow.waitFor("Verify your email", 30_000)
        assertEquals(2, CameraStandIn.stills.size)
    }

    @Test
    fun activeLivenessPageCompletesTheStep() {
        val flow = toIntro("wf-face-active")
        val started = android.os.SystemClock.uptimeMillis()
        flow.click("Continue")
        flow.runLivenessPage(flow.liveness())
        // Small steps of the looper's clock: the result ends the step before the poll that runs 3 s after the page opened.
        while (android.os.SystemClock.uptimeMillis() < started + 3000 && "Verify your email" !in flow.text()) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10))
            Thread.sleep(10)
        }
        assertTrue(flow.text(), "Verify your email" in flow.text())
        assertEquals("EMAIL", flow.session.currentStep)
        assertTrue(flow.views().none { it is WebView })
    }

    @Test
    fun backendProcessingOverlayShowsUntilTheStatusMovesOn() {
        faceMatchProcessingMs = 10_000L
        val flow = toIntro("wf-face-match")
        flow.click("Continue")
        flow.showFace()
        assertTrue(flow.text(), flow.pumpDrawn { flow.overlayShown() })
        assertEquals("EMAIL", flow.session.currentStep)
        assertEquals("FACE_MATCH", flow.session.currentStepV2)
        assertTrue(flow.text(), flow.pumpDrawn { !flow.overlayShown() })
        flow.waitFor("Verify your email")
        // The backend's match read the score the selfie left.
        assertTrue(flow.session.checks.getValue("FACE_MATCH").passed)
        assertTrue(flow.session.data.get("face_match_score").asDouble > 0.5)
    }

    @Test
    fun privacyModeBlursThePreview() {
        val open = toIntro("wf-face")
        open.click("Continue")
        open.waitForDrawn("Scanning your face")
        assertFalse(open.previewBlurred())
        testing.closeFlows()

        val private = toIntro("wf-face-match")
        private.click("Continue")
        private.waitForDrawn("Scanning your face")
        assertTrue(private.previewBlurred())
    }

    @Test
    fun deniedCameraAsksAgainBeforeActiveLiveness() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA)
        val flow = toIntro("wf-face-active")
        flow.click("Continue")
        val request = shadowOf(flow.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        flow.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(android.content.pm.PackageManager.PERMISSION_DENIED))
        flow.waitForDrawn("Camera access is needed for the face check. Please allow it in Settings.")
        flow.waitFor("Try again")
        assertTrue(flow.views().none { it is WebView })
        assertEquals("LIVENESS", flow.session.currentStep)
    }
}

/** Puts [facePicture] in front of the front camera. */
internal fun Flow.showFace(width: Float = 0.5f, height: Float = 0.35f, face: Int = 0xFFD2A082.toInt(), wall: Int = 0xFF3C5A78.toInt()) =
    CameraStandIn.show(CameraSelector.LENS_FACING_FRONT, facePicture(width, height, face, wall))

/** A face with dark eyes, [width] x [height] of a 360 x 480 picture, centred a little above the middle, on a plain wall. */
internal fun facePicture(width: Float = 0.5f, height: Float = 0.35f, face: Int = 0xFFD2A082.toInt(), wall: Int = 0xFF3C5A78.toInt()): Bitmap {
    val w = 360
    val h = 480
    val fw = (w * width).toInt()
    val fh = (h * height).toInt()
    val left = (w - fw) / 2
    val top = (h * 0.45f - fh / 2).toInt()
    val pixels = IntArray(w * h) { i ->
        val x = i % w - left
        val y = i / w - top
        when {
            x !in 0 until fw || y !in 0 until fh -> wall
            y in fh * 35 / 100 until fh * 45 / 100 && (x in fw * 25 / 100 until fw * 35 / 100 || x in fw * 65 / 100 until fw * 75 / 100) -> 0xFF3A2A20.toInt()
            else -> face
        }
    }
    return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { setPixels(pixels, 0, w, 0, 0, w, h) }
}

/** The activity's views, depth first. */
internal fun Flow.views(): List<View> {
    fun all(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
    return all(activity.window.decorView)
}

/** The active-liveness web view, once it is shown. */
private fun Flow.liveness(): WebView {
    check(testing.pumpUntil(10_000) { views().any { it is WebView } }) { "no liveness page: ${text()}" }
    return views().filterIsInstance<WebView>().single()
}

/**
 * Does what the liveness page's script does (Robolectric's web view runs none): posts its bridge
 * events, posts to the address it names, and navigates to the result that answer gives.
 */
private fun Flow.runLivenessPage(web: WebView) {
    val client = OkHttpClient()
    val url = shadowOf(web).lastLoadedUrl
    val page = client.newCall(Request.Builder().url(url).build()).execute().use { it.body!!.string() }
    val bridge = shadowOf(web).getJavascriptInterface("sdkBridge")
    val postMessage = bridge.javaClass.getMethod("postMessage", String::class.java).apply { isAccessible = true }
    Regex("""sdkBridge\.postMessage\(JSON\.stringify\(\{event: '(\w+)'\}\)\)""").findAll(page).forEach { postMessage.invoke(bridge, """{"event":"${it.groupValues[1]}"}""") }
    val done = Regex("""fetch\('([^']+)', \{method: 'POST'\}\)""").find(page)!!.groupValues[1]
    val answer = client.newCall(Request.Builder().url(StandIn.server.baseUrl + done).post(ByteArray(0).toRequestBody()).build()).execute().use { it.body!!.string() }
    val result = Uri.parse(StandIn.server.baseUrl + JsonParser.parseString(answer).asJsonObject.get("result_url").asString)
    val request = object : WebResourceRequest {
        override fun getUrl() = result
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
    assertTrue(web.webViewClient.shouldOverrideUrlLoading(web, request))
}

/** Pumps until [condition] holds, drawing the screen on each pump as waitForDrawn does; false after [timeoutMs]. */
private fun Flow.pumpDrawn(timeoutMs: Long = 30_000, condition: () -> Boolean): Boolean {
    val root = activity.findViewById<View>(android.R.id.content)!!.rootView
    val canvas = android.graphics.Canvas(Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888))
    return testing.pumpUntil(timeoutMs) { runCatching { root.draw(canvas) }; condition() }
}

/** The backend-processing overlay: its title with one of its messages. */
private fun Flow.overlayShown(): Boolean {
    val texts = text().split(" | ")
    val messages = activity.getString(me.didit.sdk.R.string.face_processing_messages).split("|")
    return "Processing" in texts && texts.any { it in messages }
}

/** Whether the camera preview is drawn through a blurring graphics layer. */
private fun Flow.previewBlurred(): Boolean {
    val holder = views().filterIsInstance<PreviewView>().single().parent
    var node = holder.javaClass.getMethod("getLayoutNode").apply { isAccessible = true }.invoke(holder) as LayoutInfo?
    while (node != null) {
        for (info in node.getModifierInfo()) {
            val element = info.modifier
            if (!element.javaClass.name.endsWith("BlockGraphicsLayerElement")) continue
            @Suppress("UNCHECKED_CAST")
            val block = element.javaClass.getMethod("getBlock").apply { isAccessible = true }.invoke(element) as (GraphicsLayerScope) -> Unit
            if (GraphicsLayerScope().also(block).renderEffect != null) return true
        }
        node = node.parentInfo
    }
    return false
}
