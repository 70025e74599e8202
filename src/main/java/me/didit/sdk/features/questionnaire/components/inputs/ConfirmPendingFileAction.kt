/*
 * Turns the pending file in shared Compose state, together with the typed password, into a
 * QuestionnaireFileInfo. It passes the extended list to onFilesChange, then closes the dialog and
 * clears the password. The pending file fields are not reset here; the next result handler
 * overwrites them.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import android.net.Uri
import androidx.compose.runtime.MutableState
import me.didit.sdk.models.session.QuestionnaireFileInfo
import java.util.UUID

internal class ConfirmPendingFileAction(
    private val pendingFileData: MutableState<ByteArray?>,
    private val onFilesChange: (List<QuestionnaireFileInfo>) -> Unit,
    private val files: List<QuestionnaireFileInfo>,
    private val pendingFileUri: MutableState<Uri?>,
    private val pendingFileName: MutableState<String?>,
    private val pendingFileMimeType: MutableState<String?>,
    private val passwordText: MutableState<String>,
    private val showPasswordDialog: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        val data = pendingFileData.value
        // With no pending bytes nothing is added, but the dialog still closes and the password is
        // still cleared.
        if (data != null) {
            // The new entry goes first: with files [A, B] the callback gets [new, A, B]. A random
            // UUID keeps ids distinct even when the same file is added twice, and a missing URI
            // becomes Uri.EMPTY.
            onFilesChange(
                listOf(
                    QuestionnaireFileInfo(
                        id = UUID.randomUUID().toString(),
                        uri = pendingFileUri.value ?: Uri.EMPTY,
                        fileName = pendingFileName.value,
                        mimeType = pendingFileMimeType.value,
                        fileData = data,
                        password = passwordText.value
                    )
                ) + files
            )
        }
        showPasswordDialog.value = false
        passwordText.value = ""
    }
}
