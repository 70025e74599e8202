/*
 * Stores a gallery pick's URI, name, MIME type and bytes in shared Compose state and shows the
 * password dialog. The confirm action adds that pending file, and the cancel action dismisses the
 * dialog.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import android.net.Uri
import androidx.compose.runtime.MutableState

internal class GalleryResultHandler(
    private val pendingFileUri: MutableState<Uri?>,
    private val pendingFileName: MutableState<String?>,
    private val pendingFileMimeType: MutableState<String?>,
    private val pendingFileData: MutableState<ByteArray?>,
    private val showPasswordDialog: MutableState<Boolean>
) : (Boolean, Uri, String, String, ByteArray) -> Unit {

    /**
     * Any earlier pending file is replaced, so only this pick is confirmed next.
     */
    override fun invoke(success: Boolean, fUri: Uri, fName: String, fMime: String, fData: ByteArray) {
        pendingFileUri.value = fUri
        pendingFileName.value = fName
        pendingFileMimeType.value = fMime
        pendingFileData.value = fData
        showPasswordDialog.value = true
    }
}
