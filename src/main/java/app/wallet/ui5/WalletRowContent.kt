/*
 * Passes an installed flag to BooleanStateContent, skipping when the flag is unchanged and the
 * composer allows it.
 */
package app.wallet.ui5

import androidx.compose.runtime.Composer
import app.function.DetectionResultCallback
import app.ui.state.BooleanStateContent

object WalletRowContent : DetectionResultCallback<Boolean, Composer, Int, Unit> {
    override fun invoke(isInstalled: Boolean, composer: Composer, changed: Int) {
        var flags = changed
        if ((flags and 0xe) == 0) {
            flags = flags or (if (composer.changed(isInstalled)) 4 else 2)
        }

        // A skip needs 18 under 0x5b: the flag bits read 2, bit 16 is set, and bits 1, 8 and 64
        // are clear.
        if ((flags and 0x5b) == 18 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            BooleanStateContent(isInstalled, composer, flags and 0xe)
        }
    }
}
