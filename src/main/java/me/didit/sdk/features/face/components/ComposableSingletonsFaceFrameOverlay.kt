/*
 * Holds one cached composable lambda for the face frame overlay. It passes the ic_viewfinder
 * drawable resource through a_2.N, then hands the result, the text "Capture" and the other values
 * to L1_2.a.
 */
package me.didit.sdk.features.face.components

import me.didit.sdk.R
import O0.L1_2
import a.a_2
import androidx.compose.foundation.layout.c_2
import androidx.compose.runtime.Composer
import androidx.compose.runtime.r_2
import b1.p_2
import i1.v_2
import X0.i_2

@Suppress("ktlint:standard:class-naming")
internal object `ComposableSingletons$FaceFrameOverlayKt` {
    internal val `lambda-1`: Function2<Composer, Int, Unit> = i_2(
        false,
        1252913657,
        lambda@{ composer: Composer?, changed: Int ->
            // Skip when nothing changed and the composer allows skipping
            if ((changed and 0xb) == 2) {
                // Only on the skip path is the composer cast to r_2; when it reports it can skip,
                // W is called and nothing is drawn.
                val it = composer as r_2
                if (it.F()) {
                    it.W()
                    return@lambda
                }
            }

            // The drawable is looked up again on every run that is not skipped.
            L1_2.a(
                a_2.N(R.drawable.ic_viewfinder, composer, 0),
                "Capture",
                c_2.n(p_2.a, 31),
                v_2.b,
                composer,
                3512,
            )
        },
    )
}
