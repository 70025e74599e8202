/*
 * No-argument function value that forwards each of its invocations to the coordinator's retry.
 */
package me.didit.sdk.ui

import me.didit.sdk.ui.flow.VerificationCoordinator

internal class RetryCallback(private val coordinator: VerificationCoordinator) : () -> Unit {

    override fun invoke() {
        coordinator.retry()
    }

}
