/*
 * Holds nine fixed text slots, each built once through ComposableSlot and kept in an internal val
 * of this object, so every slot is a single shared instance. When a slot runs, it first checks its
 * Int argument together with the Composer's skipping flag, and may skip. Otherwise it emits one
 * Texts.text call, whose string comes from DebugFlags.getString for a single string resource.
 * Slots that take a ButtonContentScope test the mask 0x51, and the others test 0xB.
 */
package me.didit.sdk.features.poa.ui

import androidx.compose.runtime.Composer
import composition.ComposableSlot
import layout.ButtonContentScope
import me.didit.sdk.R
import resources.DebugFlags
import widgets.Texts

object `ComposableSingletons$PoaUploadScreenKt` {
    internal val lambda_1: (ButtonContentScope, Composer, Int) -> Unit = ComposableSlot(false, 1612416892) { rowScope: ButtonContentScope, composer: Composer, i: Int ->
        if ((i and 0x51) == 0x10 && composer.skipping) {
            // The Composer is moved past this group's stored content before returning, rather than
            // leaving that content unvisited.
            composer.skipToGroupEnd()
            return@ComposableSlot
        }
        // Every slot makes this same call, with only the string resource changing from one slot to
        // the next. The unused ButtonContentScope parameter never reaches Texts.text.
        Texts.text(DebugFlags.getString(composer, R.string.document_photo_library), null, 0L, 0L, null, 0L, null, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
    }

    internal val lambda_2: (ButtonContentScope, Composer, Int) -> Unit = ComposableSlot(false, -157054722) { rowScope: ButtonContentScope, composer: Composer, i: Int ->
        if ((i and 0x51) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
            return@ComposableSlot
        }
        Texts.text(DebugFlags.getString(composer, R.string.document_browse_files), null, 0L, 0L, null, 0L, null, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
    }

    /**
     * This slot takes no ButtonContentScope, only a Composer and an Int, so it fits callers that
     * supply no scope.
     */
    internal val lambda_3: (Composer, Int) -> Unit = ComposableSlot(false, 614226050) { composer: Composer, i: Int ->
        if ((i and 0xB) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
            return@ComposableSlot
        }
        Texts.text(DebugFlags.getString(composer, R.string.document_upload_from), null, 0L, 0L, null, 0L, null, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
    }

    internal val lambda_4: (ButtonContentScope, Composer, Int) -> Unit = ComposableSlot(false, -1915861389) { rowScope: ButtonContentScope, composer: Composer, i: Int ->
        if ((i and 0x51) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
            return@ComposableSlot
        }
        Texts.text(DebugFlags.getString(composer, R.string.common_ok), null, 0L, 0L, null, 0L, null, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
    }

    internal val lambda_5: (Composer, Int) -> Unit = ComposableSlot(false, 895413753) { composer: Composer, i: Int ->
        if ((i and 0xB) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
            return@ComposableSlot
        }
        Texts.text(DebugFlags.getString(composer, R.string.error_title), null, 0L, 0L, null, 0L, null, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
    }

    internal val lambda_6: (ButtonContentScope, Composer, Int) -> Unit = ComposableSlot(false, -121676044) { rowScope: ButtonContentScope, composer: Composer, i: Int ->
        if ((i and 0x51) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
            return@ComposableSlot
        }
        // The skip test runs before getString, so a skipped pass never reads the resource.
        Texts.text(DebugFlags.getString(composer, R.string.pdf_unlock), null, 0L, 0L, null, 0L, null, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
    }

    internal val lambda_7: (ButtonContentScope, Composer, Int) -> Unit = ComposableSlot(false, 223152118) { rowScope: ButtonContentScope, composer: Composer, i: Int ->
        if ((i and 0x51) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
            return@ComposableSlot
        }
        Texts.text(DebugFlags.getString(composer, R.string.common_cancel), null, 0L, 0L, null, 0L, null, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
    }

    internal val lambda_8: (Composer, Int) -> Unit = ComposableSlot(false, -1605368198) { composer: Composer, i: Int ->
        if ((i and 0xB) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
            return@ComposableSlot
        }
        Texts.text(DebugFlags.getString(composer, R.string.pdf_password_title), null, 0L, 0L, null, 0L, null, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
    }

    internal val lambda_9: (Composer, Int) -> Unit = ComposableSlot(false, 556457450) { composer: Composer, i: Int ->
        if ((i and 0xB) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
            return@ComposableSlot
        }
        // Like lambda_8, this slot uses the scope-free form. Its string is fetched again on every
        // pass that is not skipped.
        Texts.text(DebugFlags.getString(composer, R.string.pdf_password_placeholder), null, 0L, 0L, null, 0L, null, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
    }
}
