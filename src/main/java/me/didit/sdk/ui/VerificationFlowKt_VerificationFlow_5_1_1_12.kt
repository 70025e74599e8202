/*
 * Singleton Function0 for places that require a callback but take no action.
 */
package me.didit.sdk.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

// No-op callback.
internal object VerificationFlowKt_VerificationFlow_5_1_1_12 : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {}
}
