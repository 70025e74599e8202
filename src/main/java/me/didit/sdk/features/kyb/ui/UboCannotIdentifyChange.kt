/*
 * Stores the passed value in the shared uboCannotIdentify state, instead of flipping it from its
 * current value.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.runtime.MutableState

internal class UboCannotIdentifyChange(
    private val uboCannotIdentify: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        uboCannotIdentify.value = value
    }
}
