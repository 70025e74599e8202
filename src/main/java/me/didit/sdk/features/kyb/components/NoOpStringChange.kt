/*
 * Shared singleton string callback that ignores its argument wherever a (String) -> Unit is
 * required.
 */
package me.didit.sdk.features.kyb.components

internal object NoOpStringChange : (String) -> Unit {
    override fun invoke(it: String) {}
}
