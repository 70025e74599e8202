/*
 * Hides the source sheet, creates a temporary image URI, records it in cameraImageUri and hands it
 * to the camera launcher as the capture target.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import f.r_2

internal class OpenCameraAction(
    private val context: Context,
    private val cameraLauncher: r_2<Uri>,
    private val showSourceSheet: MutableState<Boolean>,
    private val cameraImageUri: MutableState<Uri?>
) : () -> Unit {

    override fun invoke() {
        showSourceSheet.value = false
        val uri = createTempImageUri(context)
        // The URI is kept in shared state before launching, so code that handles the capture
        // result can read it.
        cameraImageUri.value = uri
        cameraLauncher.a(uri)
    }
}
