/*
 * Emits the upload-from title string through m4_2.b; unlike the two button labels, it takes no
 * scope argument and masks the changed flags with 0xB.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import O0.m4_2
import a.b_2
import me.didit.sdk.R

internal object ComposableSingletonsDocumentUploadScreenKt3 : (Composer?, Int) -> Unit {
    public override fun invoke(composer: Composer?, changed: Int) {
        // Example: changed 0x2 masks to 0x2 and may return early, while 0x3 masks to 0x3 and
        // always reaches m4_2.b.
        if ((changed and 0xB) == 0x2) {
            val composerImpl = composer as ComposerImpl
            if (composerImpl.F()) {
                composerImpl.W()
                return
            }
        }
        m4_2.b(
            b_2.U(composer, R.string.document_upload_from), null, 0L, 0L, null, 0L, null, null, 0L, 0, false, 0, 0,
            null, composer, 0, 0, 131070
        )
    }
}
