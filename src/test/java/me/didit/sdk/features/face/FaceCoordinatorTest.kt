package me.didit.sdk.features.face

import me.didit.sdk.DiditSdk
import me.didit.sdk.DiditSdkState
import me.didit.sdk.models.session.SessionCurrentStep
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.StandIn
import testing.pumpUntil

/** How active liveness ends when its page reports an error or is cancelled (stand-in server, workflow wf-face-active). */
@RunWith(RobolectricTestRunner::class)
class FaceCoordinatorTest {
    private lateinit var coordinator: FaceCoordinator
    private val completed = mutableListOf<SessionCurrentStep>()

    @Before
    fun start() {
        StandIn.initializeSdk()
        DiditSdk.startVerification(workflowId = "wf-face-active", onResult = {})
        assertTrue(pumpUntil { DiditSdk.state.value == DiditSdkState.Ready })
        coordinator = FaceCoordinator()
        coordinator.start()
        coordinator.setOnComplete { completed += it }
    }

    @After
    fun end() {
        coordinator.dispose()
        DiditSdk.cancelVerification()
    }

    /** With the session still at the face step, an error or a cancel goes back to the intro with its message. */
    @Test
    fun errorAndCancelReturnToTheIntroWithTheirMessage() {
        coordinator.startActiveLiveness()
        coordinator.handleActiveLivenessError("camera_error", "The camera is blocked.")
        assertTrue(pumpUntil { !coordinator.isActiveLivenessInProgress.value })
        assertEquals("The camera is blocked.", coordinator.errorToastMessage.value)
        assertEquals(FaceScreen.INTRO, coordinator.currentScreen.value)

        coordinator.startActiveLiveness()
        coordinator.handleActiveLivenessCancelled()
        assertFalse(coordinator.isActiveLivenessInProgress.value)
        assertEquals("Face verification was cancelled.", coordinator.errorToastMessage.value)
        assertEquals(emptyList<SessionCurrentStep>(), completed)
    }

    /** An error reported after the session moved past the face step completes the step instead. */
    @Test
    fun staleErrorCompletesTheStep() {
        coordinator.startActiveLiveness()
        StandIn.server.advance(StandIn.server.sessionForToken(DiditSdk.sessionToken)!!)
        coordinator.handleActiveLivenessError("network_error", null)
        assertTrue(pumpUntil { completed.isNotEmpty() })
        assertEquals(listOf(SessionCurrentStep.EMAIL), completed)
        assertEquals(null, coordinator.errorToastMessage.value)
    }
}
