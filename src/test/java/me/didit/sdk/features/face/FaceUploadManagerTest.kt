package me.didit.sdk.features.face

import flow.facePicture
import java.io.File
import kotlinx.coroutines.runBlocking
import me.didit.sdk.DiditSdk
import me.didit.sdk.DiditSdkState
import me.didit.sdk.R
import me.didit.sdk.features.face.models.FaceUploadState
import me.didit.sdk.models.session.SessionCurrentStep
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testing.StandIn
import testing.pumpUntil

/** What the selfie upload makes of the server's answers (stand-in server, workflow wf-face: a selfie, then e-mail). */
@RunWith(RobolectricTestRunner::class)
class FaceUploadManagerTest {
    private lateinit var manager: FaceUploadManager
    private val session get() = StandIn.server.sessionForToken(DiditSdk.sessionToken)!!
    private val context get() = RuntimeEnvironment.getApplication()
    private val video get() = File.createTempFile("0_face", ".mp4").apply { writeBytes(ByteArray(64) { it.toByte() }) }.path

    @Before
    fun start() {
        StandIn.initializeSdk()
        DiditSdk.startVerification(workflowId = "wf-face", onResult = {})
        assertTrue(pumpUntil { DiditSdk.state.value == DiditSdkState.Ready })
        manager = FaceUploadManager(context)
    }

    @After
    fun end() {
        StandIn.server.failing.clear()
        DiditSdk.cancelVerification()
    }

    private fun upload(videos: List<String> = listOf(video), width: Float = 0.5f) =
        runBlocking { manager.uploadFace(facePicture(width, width), videos) }

    /** A rejection shows the message of its first feedback code, and its detail when it has no code. */
    @Test
    fun rejectionShowsTheFeedbackMessageElseTheDetail() {
        upload(width = 0f)
        assertEquals(FaceUploadState.Error(context.getString(R.string.resubmit_reason_no_face_detected), canRetry = true), manager.state.value)
        upload(videos = emptyList())
        assertEquals(FaceUploadState.Error("A selfie must come with its video.", canRetry = true), manager.state.value)
        assertEquals("LIVENESS", session.currentStep)
    }

    /** A server error reads the step back: still the face step, the selfie is taken again; moved on, the flow goes there. */
    @Test
    fun serverErrorFollowsTheStepTheServerIsAt() {
        StandIn.server.failing["/v1/face/analyze/"] = 503
        upload()
        assertEquals(FaceUploadState.Error("Service unavailable.", canRetry = true, nextStep = null), manager.state.value)
        // The server took the selfie before its answer was lost.
        StandIn.server.advance(session)
        upload()
        assertEquals(FaceUploadState.Error("Service unavailable.", canRetry = false, nextStep = SessionCurrentStep.EMAIL), manager.state.value)
    }
}
