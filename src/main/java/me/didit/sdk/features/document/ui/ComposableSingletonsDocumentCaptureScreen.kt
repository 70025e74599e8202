/*
 * Holds two fixed composable slots for the document capture screen. One draws the arrowBack vector
 * icon, passing R.string.common_go_back through DebugFlags.string as its second argument. The
 * other draws the ic_camera_switch drawable through a painter, with the modifier from
 * c_2.n(ModifierFactory.Default, 23). Each slot first checks its change flags, so a recomposition
 * with nothing to redraw ends early.
 */
package me.didit.sdk.features.document.ui

import X0.ComposableSlot
import a.DebugFlags
import a.IconResources
import O0.AppIcon
import androidx.compose.foundation.layout.c_2
import androidx.compose.runtime.Composer
import b1.ModifierFactory
import i1.ColorValue
import me.didit.sdk.R

/**
 * Composable content slots for the document capture screen.
 */
internal object ComposableSingletonsDocumentCaptureScreenKt {
    internal var lambda_1: Function2<Composer, Int, Unit> = ComposableSlot(
        false,
        -1743650092,
        { composer: Composer?, i: Int ->
            if ((i and 0xb) == 2) {
                val impl = composer as Composer
                if (impl.skipping) {
                    impl.skipToGroupEnd()
                    return@ComposableSlot
                }
            }
            AppIcon.fromVector(
                IconResources.arrowBack(),
                DebugFlags.string(composer, R.string.common_go_back),
                null,
                ColorValue.Unspecified,
                composer,
                3072,
                4
            )
        }
    )

    internal var lambda_2: Function2<Composer, Int, Unit> = ComposableSlot(
        false,
        -177757643,
        { composer: Composer?, i: Int ->
            if ((i and 0xb) == 2) {
                val impl = composer as Composer
                if (impl.skipping) {
                    impl.skipToGroupEnd()
                    return@ComposableSlot
                }
            }
            // Unlike lambda_1, this icon gets null as its second argument and an explicit
            // modifier.
            AppIcon.fromPainter(
                IconResources.painter(
                    R.drawable.ic_camera_switch,
                    composer,
                    0
                ),
                null,
                c_2.n(ModifierFactory.Default, 23),
                ColorValue.Unspecified,
                composer,
                3512
            )
        }
    )
}
