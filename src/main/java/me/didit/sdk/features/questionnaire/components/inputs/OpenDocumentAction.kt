/*
 * Hides the source sheet and launches the document launcher with a MIME filter chosen by
 * isImageType.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import androidx.compose.runtime.MutableState
import f.r_2

internal class OpenDocumentAction(
    private val documentLauncher: r_2<String>,
    private val isImageType: Boolean,
    private val showSourceSheet: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        showSourceSheet.value = false
        val mimeType = if (isImageType) "image/*" else "*/*"
        documentLauncher.a(mimeType)
    }
}
