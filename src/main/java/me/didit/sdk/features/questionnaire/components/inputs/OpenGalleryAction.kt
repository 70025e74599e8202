/*
 * Hides the source sheet and starts the gallery launcher with a request object that carries a
 * media type and a maximum selection count.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import A.c_2
import android.os.Build
import android.provider.MediaStore
import androidx.compose.runtime.MutableState
import f.r_2
import i.k_2
import j.f_2
import j.g_2
import j.h_2

internal class OpenGalleryAction(
    private val galleryLauncher: r_2<k_2>,
    private val showSourceSheet: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        showSourceSheet.value = false
        val launcher: r_2<k_2> = galleryLauncher
        val mediaType = h_2.a
        val maxItems = run {
            // The limit comes from MediaStore.getPickImagesMaxLimit on API 33 and up, or on API 30
            // and up when c_2.x() returns at least 2; otherwise Integer.MAX_VALUE sets no
            // practical cap.
            if (Build.VERSION.SDK_INT >= 33 || (Build.VERSION.SDK_INT >= 30 && c_2.x() >= 2)) {
                MediaStore.getPickImagesMaxLimit()
            } else {
                Integer.MAX_VALUE
            }
        }
        // Builds the picker request for the given media type and selection limit
        val request = k_2()
        request.a = g_2.a
        request.b = maxItems
        request.c = f_2.a
        // These later assignments decide the final request, so it carries the mediaType read above
        // together with maxItems.
        request.a = mediaType
        request.b = maxItems
        request.c = f_2.a
        val mediaRequest = request
        launcher.a(mediaRequest)
    }
}
