/*
 * Callback bound to one fixed document type that marks that type as the selected document,
 * overwriting any previous selection.
 */
package me.didit.sdk.features.poa.ui

import androidx.compose.runtime.MutableState
import me.didit.sdk.models.session.POADocumentType

private class SelectPoaDocument(
    private val docType: POADocumentType,
    private val selectedDocument: MutableState<POADocumentType?>
) : Function0<Unit> {
    override fun invoke() {
        selectedDocument.value = docType
    }
}
