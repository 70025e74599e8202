/*
 * Copies a camera result's URI, name, MIME type and bytes into shared Compose state, then raises
 * the password dialog flag. The confirm action later builds a file entry from these fields, and
 * the cancel action closes the dialog.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import android.net.Uri
import androidx.compose.runtime.MutableState

internal class CameraResultHandler(
    private val pendingFileUri: MutableState<Uri?>,
    private val pendingFileName: MutableState<String?>,
    private val pendingFileMimeType: MutableState<String?>,
    private val pendingFileData: MutableState<ByteArray?>,
    private val showPasswordDialog: MutableState<Boolean>
) : (Boolean, Uri, String, String, ByteArray) -> Unit {

    /**
     * Each call overwrites whatever pending file was stored before, so only the latest capture
     * waits for confirmation.
     */
    override fun invoke(success: Boolean, fUri: Uri, fName: String, fMime: String, fData: ByteArray) {
        pendingFileUri.value = fUri
        pendingFileName.value = fName
        pendingFileMimeType.value = fMime
        pendingFileData.value = fData
        showPasswordDialog.value = true
    }
}
