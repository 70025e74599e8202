/*
 * Supplies nine fixed composable slots for the document upload screen, each emitting a single
 * AppText whose text comes from a string resource. The resources are photo library, browse files,
 * upload from, ok, error title, PDF unlock, cancel, PDF password title and PDF password
 * placeholder. Slots typed as DetectionResultCallback take a ButtonContentScope, a composer and
 * flags, while the Function2 slots take only a composer and flags. Every slot runs an early skip
 * check before drawing. Every AppText call passes only 0, 0L, null or false between the text and
 * the composer.
 */
package me.didit.sdk.features.document.ui

import Ic.DetectionResultCallback
import X0.ComposableSlot
import a.DebugFlags
import O0.AppText
import androidx.compose.runtime.Composer
import me.didit.sdk.R
import y0.ButtonContentScope

internal object ComposableSingletonsDocumentUploadScreenKt {
    /**
     * Three-parameter slot matching the DetectionResultCallback type it is stored as. lambda_2,
     * lambda_4, lambda_6 and lambda_7 share this shape.
     */
    internal var lambda_1: DetectionResultCallback = ComposableSlot(
        false,
        1874430922,
        { scope: ButtonContentScope, composer: Composer?, i: Int ->
            if ((i and 0x51) == 16) {
                val impl = composer as Composer
                if (impl.skipping) {
                    impl.skipToGroupEnd()
                    return@ComposableSlot
                }
            }
            AppText.text(DebugFlags.string(composer, R.string.document_photo_library), null, 0L, 0L, null, 0L, null, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
        }
    )

    internal var lambda_2: DetectionResultCallback = ComposableSlot(
        false,
        -1524305204,
        { scope: ButtonContentScope, composer: Composer?, i: Int ->
            if ((i and 0x51) == 16) {
                val impl = composer as Composer
                if (impl.skipping) {
                    impl.skipToGroupEnd()
                    return@ComposableSlot
                }
            }
            AppText.text(DebugFlags.string(composer, R.string.document_browse_files), null, 0L, 0L, null, 0L, null, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
        }
    )

    /**
     * Two-parameter Function2 slot that uses the 0xb mask instead, like lambda_5, lambda_8 and
     * lambda_9.
     */
    internal var lambda_3: Function2<Composer, Int, Unit> = ComposableSlot(
        false,
        1080487248,
        { composer: Composer?, i: Int ->
            if ((i and 0xb) == 2) {
                val impl = composer as Composer
                if (impl.skipping) {
                    impl.skipToGroupEnd()
                    return@ComposableSlot
                }
            }
            AppText.text(DebugFlags.string(composer, R.string.document_upload_from), null, 0L, 0L, null, 0L, null, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
        }
    )

    internal var lambda_4: DetectionResultCallback = ComposableSlot(
        false,
        1759826433,
        { scope: ButtonContentScope, composer: Composer?, i: Int ->
            if ((i and 0x51) == 16) {
                val impl = composer as Composer
                if (impl.skipping) {
                    impl.skipToGroupEnd()
                    return@ComposableSlot
                }
            }
            // Only the string resource differs between the nine AppText calls; the trailing 0, 0,
            // 131070 repeat unchanged in each.
            AppText.text(DebugFlags.string(composer, R.string.common_ok), null, 0L, 0L, null, 0L, null, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
        }
    )

    internal var lambda_5: Function2<Composer, Int, Unit> = ComposableSlot(
        false,
        -1010832889,
        { composer: Composer?, i: Int ->
            if ((i and 0xb) == 2) {
                val impl = composer as Composer
                if (impl.skipping) {
                    impl.skipToGroupEnd()
                    return@ComposableSlot
                }
            }
            // error_title is drawn in a Function2 slot, so it takes no button scope, unlike the
            // pdf_unlock and common_cancel slots that follow.
            AppText.text(DebugFlags.string(composer, R.string.error_title), null, 0L, 0L, null, 0L, null, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
        }
    )

    internal var lambda_6: DetectionResultCallback = ComposableSlot(
        false,
        -396300990,
        { scope: ButtonContentScope, composer: Composer?, i: Int ->
            if ((i and 0x51) == 16) {
                val impl = composer as Composer
                if (impl.skipping) {
                    impl.skipToGroupEnd()
                    return@ComposableSlot
                }
            }
            // lambda_6 and lambda_7 hold the pdf_unlock and common_cancel labels in the
            // button-content shape.
            AppText.text(DebugFlags.string(composer, R.string.pdf_unlock), null, 0L, 0L, null, 0L, null, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
        }
    )

    internal var lambda_7: DetectionResultCallback = ComposableSlot(
        false,
        1888394180,
        { scope: ButtonContentScope, composer: Composer?, i: Int ->
            if ((i and 0x51) == 16) {
                val impl = composer as Composer
                if (impl.skipping) {
                    impl.skipToGroupEnd()
                    return@ComposableSlot
                }
            }
            AppText.text(DebugFlags.string(composer, R.string.common_cancel), null, 0L, 0L, null, 0L, null, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
        }
    )

    internal var lambda_8: Function2<Composer, Int, Unit> = ComposableSlot(
        false,
        1128006984,
        { composer: Composer?, i: Int ->
            if ((i and 0xb) == 2) {
                val impl = composer as Composer
                if (impl.skipping) {
                    impl.skipToGroupEnd()
                    return@ComposableSlot
                }
            }
            // lambda_8 and lambda_9 carry the PDF password title and placeholder text as plain
            // two-parameter slots.
            AppText.text(DebugFlags.string(composer, R.string.pdf_password_title), null, 0L, 0L, null, 0L, null, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
        }
    )

    internal var lambda_9: Function2<Composer, Int, Unit> = ComposableSlot(
        false,
        1167937720,
        { composer: Composer?, i: Int ->
            if ((i and 0xb) == 2) {
                val impl = composer as Composer
                if (impl.skipping) {
                    impl.skipToGroupEnd()
                    return@ComposableSlot
                }
            }
            AppText.text(DebugFlags.string(composer, R.string.pdf_password_placeholder), null, 0L, 0L, null, 0L, null, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
        }
    )
}
