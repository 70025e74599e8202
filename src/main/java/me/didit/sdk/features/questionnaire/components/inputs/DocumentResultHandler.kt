/*
 * Stores a picked document's URI, name, MIME type and bytes in shared Compose state and opens the
 * password dialog. The confirm action then reads these fields to add the file, or the cancel
 * action closes the dialog.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import android.net.Uri
import androidx.compose.runtime.MutableState

internal class DocumentResultHandler(
    private val pendingFileUri: MutableState<Uri?>,
    private val pendingFileName: MutableState<String?>,
    private val pendingFileMimeType: MutableState<String?>,
    private val pendingFileData: MutableState<ByteArray?>,
    private val showPasswordDialog: MutableState<Boolean>
) : (Boolean, Uri, String, String, ByteArray) -> Unit {

    /**
     * A newer document result replaces any file still waiting in the pending fields.
     */
    override fun invoke(success: Boolean, fUri: Uri, fName: String, fMime: String, fData: ByteArray) {
        pendingFileUri.value = fUri
        pendingFileName.value = fName
        pendingFileMimeType.value = fMime
        pendingFileData.value = fData
        showPasswordDialog.value = true
    }
}
