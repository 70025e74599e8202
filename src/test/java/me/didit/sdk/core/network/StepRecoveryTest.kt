/*
 * Checks that StepRecovery reads back the step the server has moved a session to, stores it on the
 * SDK, and which post failures it treats as worth recovering from.
 */
package me.didit.sdk.core.network

import java.io.IOException
import kotlinx.coroutines.runBlocking
import me.didit.sdk.DiditSdk
import me.didit.sdk.DiditSdkState
import me.didit.sdk.models.SessionStatus
import me.didit.sdk.models.session.SessionCurrentStep
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.StandIn
import testing.pumpUntil

@RunWith(RobolectricTestRunner::class)
class StepRecoveryTest {
    @Test
    fun recoveryReadsTheStepTheServerMovedToAndSkipsClientErrors() {
        StandIn.initializeSdk()
        // A started verification gives the SDK a session id once its state reaches Ready.
        DiditSdk.startVerification(workflowId = "wf-kyc-multi", vendorData = "recovery-1") {}
        assertTrue(pumpUntil { DiditSdk.state.value == DiditSdkState.Ready })
        // The server moves the session past its first step without the SDK being told.
        StandIn.server.advance(StandIn.server.session(DiditSdk.sessionId!!)!!)

        val data = runBlocking { StepRecovery.fetchCurrentStep("test") }!!
        assertEquals(SessionCurrentStep.LIVENESS, data.currentStep)
        assertEquals(SessionStatus.IN_PROGRESS, data.status)
        // The fetched step data is also stored as the SDK's sessionStepData.
        assertEquals(data, DiditSdk.sessionStepData)

        // A 400 is a client error and is not recovered; a 503 or a dropped connection is.
        assertFalse(StepRecovery.shouldRecoverAfterPostFailure(ApiException(400, "Invalid phone")))
        assertTrue(StepRecovery.shouldRecoverAfterPostFailure(ApiException(503, "Unavailable")))
        assertTrue(StepRecovery.shouldRecoverAfterPostFailure(IOException("Connection reset")))
    }
}
