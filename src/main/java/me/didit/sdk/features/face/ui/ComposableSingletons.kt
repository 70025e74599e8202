/*
 * Holds two prebuilt composable lambdas for the passive face capture screen, each drawing an icon
 * at size 23 through L1_2. The first uses the camera-switch drawable and the second uses a painter
 * from a.a_2.A() described as "Back". Each lambda has two paths: when changed masked with 0xb
 * equals 2 and F() on the composer returns true, it calls W() and draws nothing; otherwise it
 * draws.
 */
package me.didit.sdk.features.face.ui

import O0.L1_2
import X0.i_2
import androidx.compose.foundation.layout.c_2
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import b1.p_2
import i1.v_2
import me.didit.sdk.R

internal object ComposableSingletons {

    object PassiveFaceCaptureScreenKt {
        /** Camera-switch icon, 23 in size. */
        internal val lambda_1: Function2<Composer?, Int, Unit> = i_2(
            false,
            2057576143,
            { composer: Composer?, changed: Int ->
                if ((changed and 0xb) == 2 && (composer as ComposerImpl).F()) {
                    composer.W()
                } else {
                    // The painter comes from the camera-switch drawable resource. null is passed
                    // where lambda_2 passes "Back".
                    val painter = a.a_2.N(R.drawable.ic_camera_switch, composer, 0)
                    L1_2.a(
                        painter,
                        null,
                        c_2.n(p_2.a, 23f),
                        v_2.d,
                        composer,
                        3512,
                    )
                }
                // Both branches end here, so the lambda returns Unit whether it drew or not.
                Unit
            }
        )

        /** Icon with the content description "Back", 23 in size. */
        internal val lambda_2: Function2<Composer?, Int, Unit> = i_2(
            false,
            486930757,
            { composer: Composer?, changed: Int ->
                if ((changed and 0xb) == 2 && (composer as ComposerImpl).F()) {
                    composer.W()
                } else {
                    // Unlike lambda_1, no resource id is used here, and L1_2.b takes one more
                    // trailing argument, 0.
                    val painter = a.a_2.A()
                    L1_2.b(
                        painter,
                        "Back",
                        c_2.n(p_2.a, 23f),
                        v_2.d,
                        composer,
                        3504,
                        0,
                    )
                }
                Unit
            }
        )
    }
}
