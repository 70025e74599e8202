package me.didit.sdk.features.kyb.components

import androidx.compose.foundation.layout.c_2
import androidx.compose.runtime.Composer
import modifiers.ModifierFactory
import icons.Tracer
import me.didit.sdk.R
import me.didit.sdk.ui.theme.ThemeManager
import lambdas.ComposableSlot
import resources.stringResource
import widgets.AppIcon
import kotlin.jvm.functions.Function2

/**
 * Singleton composable lambdas. Each one draws against the composer directly, passing the
 * changed flags and the default-argument mask explicitly after the composer.
 */
internal object `ComposableSingletons$UsStateSelectionModalKt` {
    /**
     * Close icon for the state picker. Its content description comes from common_cancel, so
     * accessibility services announce it as cancel. It uses the same skip rule as the form
     * placeholders.
     */
    internal val `lambda-1`: Function2<Composer, Int, Unit> = ComposableSlot(
        false,
        -1501969086,
    ) { composer: Composer?, changed: Int ->
        if ((changed and 0xB) != 2 || !composer!!.skipping) {
            AppIcon(
                Tracer.closeIcon(),
                stringResource(composer, R.string.common_cancel),
                c_2.n(ModifierFactory.Companion, 17),
                ThemeManager.surface1,
                composer,
                384,
                0,
            )
        } else {
            composer.skipToGroupEnd()
        }
        Unit
    }
}
