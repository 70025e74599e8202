/*
 * Shared singleton no-argument callback that does nothing when invoked.
 */
package me.didit.sdk.ui

internal object NoOpCallback : () -> Unit {
    override fun invoke() {
        // No-op
    }
}
