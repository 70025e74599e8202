/*
 * Flips the shared uboCannotIdentify state on each call: true becomes false and false becomes
 * true.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.runtime.MutableState

internal class ToggleUboCannotIdentify(
    private val uboCannotIdentify: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        uboCannotIdentify.value = !uboCannotIdentify.value
    }
}
