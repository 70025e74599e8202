/*
 * Zero-argument callback that starts adding a shareholder: it hands the shared editing index,
 * editor section and editor visibility states to openAddEditor.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.runtime.MutableState
import me.didit.sdk.features.kyb.components.PartySection

internal class AddShareholderEditor(
    private val editingIndex: MutableState<Int>,
    private val editorSection: MutableState<PartySection?>,
    private val showEditor: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        editingIndex.openAddEditor(editorSection, showEditor, PartySection.SHAREHOLDER)
    }
}
