package me.didit.sdk

/**
 * SDK initialization and session state.
 */
sealed class DiditSdkState {
    /** SDK not initialized. */
    object Idle : DiditSdkState()

    /** Initialization in progress. */
    object Loading : DiditSdkState()

    /** SDK initialized and ready for verification. */
    object Ready : DiditSdkState()

    /** Session creation in progress. */
    object CreatingSession : DiditSdkState()

    /** An error occurred during initialization or session creation. */
    data class Error(val message: String) : DiditSdkState()

    /** True when the SDK is actively processing (loading or creating a session). */
    val isLoading: Boolean get() = this is Loading || this is CreatingSession

    /** True when not idle (i.e., initialized or in an intermediate state). */
    val isActive: Boolean get() = this != Idle

    /** True when in an error state. */
    val isError: Boolean get() = this is Error
}
