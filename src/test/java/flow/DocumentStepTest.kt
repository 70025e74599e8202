package flow

import android.graphics.Bitmap
import android.view.View
import androidx.camera.core.CameraSelector
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import local.stub.device.CameraStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testing.Flow
import testing.WithCamera
import testing.startFlow

/** The identity-document step: select, capture with the camera, review, upload from files. */
@RunWith(RobolectricTestRunner::class)
class DocumentStepTest : WithCamera() {
    @After
    fun close() = testing.closeFlows()

    @Test
    fun capturesFrontAutomaticallyAndBackWithTheShutter() {
        val flow = startFlow("wf-ocr-camera")
        flow.waitFor("Continue")
        flow.click("Continue")
        flow.waitFor("Select your document")
        flow.click("Take a photo of the front")
        flow.waitFor("Front of the document")
        // A ratio of 1.586 at full scale fills the guide frame, and the front is then taken with
        // no tap.
        flow.showCard(CameraSelector.LENS_FACING_BACK, ratio = 1.586f)
        flow.waitForDrawn("Front side verified")
        flow.click("Scan back")
        flow.waitFor("Back of the document")
        // A card too far away for the detector to take it: the shutter appears after its delay.
        flow.showCard(CameraSelector.LENS_FACING_BACK, ratio = 1.586f, scale = 0.5f)
        flow.waitForDrawn("Move closer")
        // The shutter has no text to find it by, so the semantics tree is searched on each poll,
        // for up to 30 000 ms.
        testing.pumpUntil(30_000) { flow.shutter() != null }
        // `OnClick` is invoked directly, since `click` finds nodes by their text and the shutter
        // has none.
        flow.shutter()!!.config[SemanticsActions.OnClick].action!!.invoke()
        flow.waitFor("Captured", 5_000)
        flow.waitFor("Verify your email", 30_000)
        val session = flow.session
        assertEquals("EMAIL", session.currentStep)
        assertEquals("ID", session.data.get("document_type").asString)
        assertEquals("FRA", session.data.get("country").asString)
        // One still per side: the automatic front capture and the shutter's back capture.
        assertEquals(2, CameraStandIn.stills.size)
    }

    @Test
    fun picksCountryAndTypeFromTheAllowedDocuments() {
        val flow = startFlow("wf-ocr-camera")
        flow.waitFor("Continue")
        flow.click("Continue")
        flow.waitFor("Select your document")
        // country_expected is preselected; France allows an identity card only.
        assertTrue(flow.text(), "France" in flow.text() && "Passport" !in flow.text())
        flow.click("France")
        flow.click("Spain")
        flow.waitFor("Passport")
        flow.click("Passport")
        flow.click("Take a photo of the front")
        flow.waitFor("Front of the document")
        assertTrue(flow.text(), "Passport" in flow.text())
        // The chosen country is kept on the SDK object as the code the session later stores.
        assertEquals("ESP", me.didit.sdk.DiditSdk.selectedDocumentCountry)
    }

    @Test
    fun reviewRetakesThenSendsTheCapture() {
        val flow = startFlow("wf-ocr-review")
        flow.waitFor("Continue")
        flow.click("Continue")
        // One country with one document: the selection is skipped.
        flow.waitFor("Front of the document")
        flow.showCard(CameraSelector.LENS_FACING_BACK, ratio = 1.42f)
        flow.waitForDrawn("Confirm")
        assertEquals("OCR", flow.session.currentStep)
        // The same card is still in front of the camera, so the retake reaches Confirm again.
        flow.click("Try again")
        flow.waitFor("Front of the document")
        flow.waitForDrawn("Confirm")
        flow.click("Confirm")
        flow.waitFor("Verify your email", 30_000)
        // Two stills: the one discarded by Try again and the one confirmed.
        assertEquals(2, CameraStandIn.stills.size)
        assertEquals("P", flow.session.data.get("document_type").asString)
    }

    @Test
    @Config(shadows = [testing.ShadowMatrixBitmap::class])
    fun sendsTheFrontCameraSelfieWithTheDocument() {
        val flow = startFlow("wf-ocr-review")
        // The face goes to the front lens before the flow starts, while `showCard` uses the back
        // lens. The selfie sent with the document therefore comes from this picture.
        flow.showFace()
        flow.waitFor("Continue")
        flow.click("Continue")
        flow.waitFor("Front of the document")
        flow.showCard(CameraSelector.LENS_FACING_BACK, ratio = 1.42f)
        flow.waitForDrawn("Confirm")
        flow.click("Confirm")
        flow.waitFor("Verify your email", 30_000)
        val selfie = flow.session.data.getAsJsonObject("front_camera_image")
        assertEquals(640, selfie.get("width").asInt)
        assertTrue(selfie.get("face_found").asBoolean)
    }

    @Test
    fun uploadsAProtectedPdfAndAPhotoFromFiles() {
        val flow = startFlow("wf-ocr-upload")
        flow.waitFor("Continue")
        flow.click("Continue")
        flow.waitFor("Upload the front of your document")
        flow.click("Choose from your device")
        flow.click("Browse files")
        // The PDF opens only with "1234", so the "0000" typed below is refused before the right
        // password unlocks it.
        flow.pick(TestFiles.put("id.pdf", "application/pdf", encryptedPdf("1234")))
        flow.click("Confirm")
        flow.waitFor("This PDF is password protected. Enter the password to unlock it.", 20_000)
        flow.type("0000")
        flow.click("Unlock")
        flow.waitFor("Incorrect password. Please try again.", 20_000)
        flow.type("1234")
        flow.click("Unlock")
        flow.waitFor("Upload the back of your document", 20_000)
        // The scan option stays offered, and back here leads to the upload again.
        flow.click("Take a photo of the back")
        flow.waitFor("Back of the document")
        flow.click("Go back")
        flow.waitFor("Upload the back of your document")
        flow.click("Choose from your device")
        flow.click("Photo library")
        flow.pick(TestFiles.put("back.jpg", "image/jpeg", jpeg(cardPicture(640, 420))))
        flow.click("Confirm")
        flow.waitFor("Verify your email", 20_000)
        assertEquals("EMAIL", flow.session.currentStep)
    }

    @Test
    fun serverErrorRereadsTheStepAndRetryUploads() {
        val flow = startFlow("wf-ocr-upload")
        flow.waitFor("Continue")
        flow.click("Continue")
        flow.click("Choose from your device")
        flow.click("Photo library")
        flow.pick(TestFiles.put("front.jpg", "image/jpeg", jpeg(cardPicture(640, 420))))
        // Only the OCR upload fails: the picker and the screen up to Confirm work as before.
        testing.StandIn.server.failing["/v1/kyc/ocr/"] = 503
        flow.click("Confirm")
        // The step is still OCR after the 5xx: the upload did not take, its answer shows.
        flow.waitFor("Service unavailable.", 20_000)
        testing.StandIn.server.failing.clear()
        flow.click("Try again")
        flow.click("Choose from your device")
        flow.click("Photo library")
        flow.pick(TestFiles.put("front.jpg", "image/jpeg", jpeg(cardPicture(640, 420))))
        flow.click("Confirm")
        flow.waitFor("Upload the back of your document", 20_000)
        // `OCR_BACK` shows that the retried front upload was accepted.
        assertEquals("OCR_BACK", flow.session.currentStep)
    }
}

/** Puts a card of [ratio] (width / height) in front of the camera, filling the guide frame times [scale], on the screen's size. */
internal fun Flow.showCard(lens: Int, ratio: Float, scale: Float = 1f) {
    // The content view's laid-out size, so the camera picture matches the screen pixel for pixel.
    val content = activity.findViewById<View>(android.R.id.content)!!
    val w = content.width
    val h = content.height
    val density = activity.resources.displayMetrics.density
    // The card width is the screen width less 48 dp, capped at 340 dp, times `scale`. For example,
    // 720 px at density 2 gives min(624, 680) = 624, and at ratio 1.586 a height of 393.
    val cardW = (minOf(w - 48 * density, 340 * density) * scale).toInt()
    val cardH = (cardW / ratio).toInt()
    // Integer division centres the card, rounding down when the leftover is odd.
    val left = (w - cardW) / 2
    val top = (h - cardH) / 2
    // Pixels are row-major, so index i is column i % w of row i / w.
    val pixels = IntArray(w * h) { i ->
        val x = i % w
        val y = i / w
        when {
            // Outside the card is the backdrop colour. Inside, every seventh row (starting at row
            // 3) has dark dashes 8 px long every 11 px, and the rest is light.
            x !in left until left + cardW || y !in top until top + cardH -> 0xFF28283C.toInt()
            (y - top) % 7 == 3 && (x - left) % 11 < 8 -> 0xFF5A3C1E.toInt()
            else -> 0xFFD2CDBE.toInt()
        }
    }
    CameraStandIn.show(lens, Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { setPixels(pixels, 0, w, 0, 0, w, h) })
}

/** Pumps until the screen shows [text], drawing it on each pump: Robolectric lays screens out but does not draw them, and the guide frame is placed while drawn. */
internal fun Flow.waitForDrawn(text: String, timeoutMs: Long = 30_000) {
    // Drawing starts at the root, so everything in the activity's window is drawn. The bitmap is
    // at least 1 x 1 because `Bitmap.createBitmap` rejects a zero size, which a view has before
    // layout.
    val root = activity.findViewById<View>(android.R.id.content)!!.rootView
    val canvas = android.graphics.Canvas(Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888))
    // A draw that throws is ignored, so the wait goes on. On timeout the check fails with the
    // screen's text.
    check(testing.pumpUntil(timeoutMs) { runCatching { root.draw(canvas) }; text in text() }) { "\"$text\" not shown: ${text()}" }
}

/** The shutter: the screen's one clickable that is neither labelled nor a button (an icon in a round box). */
internal fun Flow.shutter(): SemanticsNode? {
    // Every match overwrites `found`, so when several nodes match, the last one visited is
    // returned.
    var found: SemanticsNode? = null
    fun walk(node: SemanticsNode) {
        // A node counts as labelled if it has a content description or text. Nodes with a Role,
        // such as buttons, are excluded below.
        val labelled = node.config.getOrNull(SemanticsProperties.ContentDescription) != null || node.config.getOrNull(SemanticsProperties.Text) != null
        if (SemanticsActions.OnClick in node.config && !labelled && SemanticsProperties.Role !in node.config) found = node
        node.children.forEach(::walk)
    }
    fun visit(view: View) {
        // Compose content sits in views that are `ViewRootForTest`. Their unmerged tree is walked,
        // so nodes merged into a parent are still seen.
        if (view is ViewRootForTest) walk(view.semanticsOwner.unmergedRootSemanticsNode)
        if (view is android.view.ViewGroup) for (i in 0 until view.childCount) visit(view.getChildAt(i))
    }
    // Only views under this activity window's decor view are searched.
    visit(activity.window.decorView)
    return found
}

/** A light card with dark lines, as a camera or a scan shows a document, filling a [w] x [h] picture. */
internal fun cardPicture(w: Int, h: Int): Bitmap {
    // The same line pattern as `showCard`'s card, with no backdrop, covering the whole [w] x [h].
    val pixels = IntArray(w * h) { i -> if ((i / w) % 7 == 3 && (i % w) % 11 < 8) 0xFF5A3C1E.toInt() else 0xFFD2CDBE.toInt() }
    return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { setPixels(pixels, 0, w, 0, 0, w, h) }
}

internal fun jpeg(bitmap: Bitmap): ByteArray =
    java.io.ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()

/** A one-page PDF that opens only with [password]. */
internal fun encryptedPdf(password: String): ByteArray = org.apache.pdfbox.pdmodel.PDDocument().use { doc ->
    doc.addPage(org.apache.pdfbox.pdmodel.PDPage())
    // `StandardProtectionPolicy` takes the owner password, then the user password, so the file
    // opens with [password].
    doc.protect(org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy("owner", password, org.apache.pdfbox.pdmodel.encryption.AccessPermission()))
    // Saved inside `use`, before the document is closed.
    java.io.ByteArrayOutputStream().also { doc.save(it) }.toByteArray()
}

/** Answers the picker the screen opened with [uri], as the system picker does. */
internal fun Flow.pick(uri: android.net.Uri) {
    // `nextStartedActivityForResult` takes the request off Robolectric's queue, so each call
    // answers the next picker. With none opened, the test fails with the screen's text.
    val request = shadowOf(activity).nextStartedActivityForResult ?: error("no picker opened: ${text()}")
    // The activity gets `RESULT_OK` with [uri] as data for the request's intent, as the system
    // picker returns a chosen file.
    shadowOf(activity).receiveResult(request.intent, android.app.Activity.RESULT_OK, android.content.Intent().setData(uri))
    repeat(5) { example.host.pumpMainLooper() }
}

/** Files a picker can hand back: content://test.files/NAME, with its MIME type and bytes. */
class TestFiles : android.content.ContentProvider() {
    override fun onCreate() = true
    /**
     * MIME types are keyed by the last path segment, so two files put under one name share the
     * later type.
     */
    override fun getType(uri: android.net.Uri) = types[uri.lastPathSegment]
    /**
     * Only a file's type and its stream are served; queries find nothing.
     */
    override fun query(uri: android.net.Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    override fun insert(uri: android.net.Uri, values: android.content.ContentValues?) = null
    override fun delete(uri: android.net.Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: android.net.Uri, v: android.content.ContentValues?, s: String?, a: Array<String>?) = 0

    companion object {
        /**
         * The map lives in the companion, so entries stay for the JVM's life and are never
         * cleared.
         */
        private val types = mutableMapOf<String, String>()

        fun put(name: String, type: String, bytes: ByteArray): android.net.Uri {
            // The provider is registered under the `test.files` authority on every `put`, not
            // once.
            org.robolectric.Robolectric.setupContentProvider(TestFiles::class.java, "test.files")
            types[name] = type
            val uri = android.net.Uri.parse("content://test.files/$name")
            // Each open of [uri] gets a new stream over the same bytes, so a file can be read more
            // than once.
            shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStreamSupplier(uri) { java.io.ByteArrayInputStream(bytes) }
            return uri
        }
    }
}
