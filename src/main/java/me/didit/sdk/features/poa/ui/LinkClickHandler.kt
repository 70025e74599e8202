/*
 * Click callback for annotated text that runs onSeeAcceptedDocuments only when the clicked
 * character carries a linkTag annotation.
 */
package me.didit.sdk.features.poa.ui

import androidx.compose.ui.text.AnnotatedString

private class LinkClickHandler(
    private val annotatedText: AnnotatedString,
    private val linkTag: String,
    private val onSeeAcceptedDocuments: () -> Unit
) : Function1<Int, Unit> {
    override fun invoke(index: Int) {
        // The range index..index selects annotations covering just the clicked offset, so clicks
        // outside the link do nothing.
        if (annotatedText.getStringAnnotations(linkTag, index, index).isNotEmpty()) {
            onSeeAcceptedDocuments()
        }
    }
}
