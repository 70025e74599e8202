/*
 * Defines the closed set of states for the internal navigation flow: start, a current step or
 * transition tied to a session step, resubmission info, completion and error.
 */
package me.didit.sdk.ui.flow

import me.didit.sdk.models.session.SessionCurrentStep

/**
 * State machine for internal navigation flow
 */
internal sealed class FlowState {
    data object Start : FlowState()
    data class Step(val step: SessionCurrentStep, val id: Int = 0) : FlowState()
    data class Transition(val step: SessionCurrentStep, val instanceNumber: Int) : FlowState()
    data object ResubmitInfo : FlowState()
    data object Done : FlowState()
    data object Error : FlowState()
}
