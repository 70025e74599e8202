/*
 * Names the two faces of an identity document and maps each one to its localized upload prompt.
 */
package me.didit.sdk.features.document.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import me.didit.sdk.R

enum class DocumentSide {
    FRONT,
    BACK;

    /**
     * Must be composable because stringResource reads resources from the current composition.
     */
    @Composable
    fun getLabel(): String {
        return when (this) {
            FRONT -> stringResource(R.string.upload_front_of_document)
            BACK -> stringResource(R.string.upload_back_of_document)
        }
    }
}
