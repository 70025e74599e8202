package testing

import me.didit.sdk.DiditSdk
import me.didit.sdk.DiditSdkState
import me.didit.sdk.VerificationResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartJobsTest {
    @Test
    fun workflowSessionReachesReady() {
        StandIn.initializeSdk()
        var result: VerificationResult? = null
        DiditSdk.startVerification(workflowId = "wf-kyc-multi", vendorData = "user-1") { result = it }
        assertEquals(DiditSdkState.CreatingSession, DiditSdk.state.value)
        assertTrue(pumpUntil { DiditSdk.state.value == DiditSdkState.Ready })
        assertEquals(null, result)
    }
}
