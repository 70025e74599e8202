/*
 * Holds three shared text labels for the document upload step: photo library, browse files and
 * upload from. Each one is a ComposableSlot wrapping a body that passes a string resource through
 * DebugFlags.stringResource to TextComposables.text. Each internal property returns its mutable
 * field under a fixed JVM getter name.
 */
package me.didit.sdk.features.documentai.ui

import androidx.compose.runtime.Composer
import callbacks.DetectionResultCallback
import flags.DebugFlags
import me.didit.sdk.R
import scope.ButtonScope
import slots.ComposableSlot
import text.TextComposables

/**
 * Labels of the upload buttons on the document step, built once and shared.
 * Each body skips itself when nothing changed and the composer is skipping.
 */
object `ComposableSingletons$DocumentAiStepViewKt` {
    /**
     * The first two slots take a ButtonScope, which their bodies ignore, so only composer and
     * changed decide what happens.
     */
    @JvmField
    var lambda_1: DetectionResultCallback = ComposableSlot(false, -1823912446, { _: ButtonScope, composer: Composer?, changed: Int ->
        if ((changed and 81) != 16 || !composer!!.skipping) {
            TextComposables.text(DebugFlags.stringResource(composer, R.string.document_photo_library), null, 0L, 0L, null, 0L, null, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
        } else {
            composer.skipToGroupEnd()
        }
    })
    /**
     * Reads the field on each access, so a reassigned lambda_1 is seen here.
     */
    internal val lambda1: DetectionResultCallback
        @JvmName(name = "getLambda_1\$sdk_core_release")
        get() = lambda_1

    @JvmField
    var lambda_2: DetectionResultCallback = ComposableSlot(false, 1122921280, { _: ButtonScope, composer: Composer?, changed: Int ->
        if ((changed and 81) != 16 || !composer!!.skipping) {
            TextComposables.text(DebugFlags.stringResource(composer, R.string.document_browse_files), null, 0L, 0L, null, 0L, null, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
        } else {
            composer.skipToGroupEnd()
        }
    })
    internal val lambda2: DetectionResultCallback
        @JvmName(name = "getLambda_2\$sdk_core_release")
        get() = lambda_2

    @JvmField
    var lambda_3: Function2<Composer?, Int, Unit> = ComposableSlot(false, 1253312828, { composer: Composer?, changed: Int ->
        if ((changed and 11) != 2 || !composer!!.skipping) {
            TextComposables.text(DebugFlags.stringResource(composer, R.string.document_upload_from), null, 0L, 0L, null, 0L, null, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
        } else {
            composer.skipToGroupEnd()
        }
    })
    internal val lambda3: Function2<Composer?, Int, Unit>
        @JvmName(name = "getLambda_3\$sdk_core_release")
        get() = lambda_3
}
