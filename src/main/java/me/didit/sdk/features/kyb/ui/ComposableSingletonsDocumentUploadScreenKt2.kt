/*
 * Emits the browse files label string through m4_2.b, after an early-exit check driven by the
 * changed flags and the composer's F result.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import O0.m4_2
import a.b_2
import me.didit.sdk.R
import y0.k0_2

internal object ComposableSingletonsDocumentUploadScreenKt2 : (k0_2, Composer?, Int) -> Unit {
    override fun invoke(textButtonScope: k0_2, composer: Composer?, changed: Int) {
        // Example: changed 0x50 masks to 0x10 and may return early, while 0x51 masks to 0x51 and
        // always reaches m4_2.b.
        if ((changed and 0x51) == 0x10) {
            val composerImpl = composer as ComposerImpl
            if (composerImpl.F()) {
                composerImpl.W()
                return
            }
        }
        m4_2.b(
            b_2.U(composer, R.string.document_browse_files), null, 0L, 0L, null, 0L, null, null, 0L, 0, false, 0, 0,
            null, composer, 0, 0, 131070
        )
    }
}
