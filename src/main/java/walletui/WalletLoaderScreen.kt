/*
 * Builds loader content by emitting one container node and three children, unless the composer
 * takes the W() path. The container gets a modifier from 76f and 96f, the themed card background,
 * and a measure policy. Its children are an image with a themed border, an n1.b_2.c call with 8f,
 * and a call with empty text in the body style. Theme values come from LocalColors and
 * LocalTypography, each read between a c0 call and q(false). Every call from g0() to the final
 * q(true) must keep its order.
 */
package walletui

import J0.U0_2
import androidx.compose.runtime.B_2
import androidx.compose.runtime.Composer
import androidx.compose.runtime.r_2
import androidx.compose.ui.Modifier
import extensions.empty
import i1.U_2
import n3.q_2
import theme.AppColors
import theme.AppTypography
import theme.LocalColors
import theme.LocalTypography
import y0.D_2
import y0.o_2

object WalletLoaderScreen : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, flags: Int) {
        // 0xb keeps bits 0, 1 and 3; a result of 2 with F() true means W() is called and nothing
        // is emitted.
        if ((flags and 0xb) == 2 && (composer as r_2).F()) composer.W() else {
            val boxWidth = 76f
            val boxModifier = androidx.compose.foundation.layout.c_2.f(
                androidx.compose.foundation.layout.c_2.r(Modifier, boxWidth),
                96f
            )
            // The c0, j, q and node calls below all need the r_2 type.
            val composerImpl = composer as r_2

            // Read the theme colors
            composerImpl.c0(-901919385)
            val colorsLocal = LocalColors
            val colors = composerImpl.j(colorsLocal) as AppColors
            composerImpl.q(false)

            val backgroundModifier = androidx.compose.foundation.a_2.b(boxModifier, colors.cardBackground, U_2.a)
            val alignment = b1.c_2.n
            // The measure policy combines o_2.e with the alignment, and the two are passed
            // together with 54.
            val measurePolicy = D_2.a(o_2.e, alignment, composer, 54)

            // Emit the layout node of the loader column
            val compositeKeyHash = B_2.j(composer)
            val localMap = composerImpl.l()
            val materializedModifier = b1.a_2.c(composer, backgroundModifier)
            val nodeFactory = A1.o_2.b
            composerImpl.g0()
            // S picks between k(nodeFactory) and q0(); the B_2.w calls after it run on both paths.
            if (composerImpl.S) {
                composerImpl.k(nodeFactory)
            } else {
                composerImpl.q0()
            }
            B_2.w(composer, measurePolicy, A1.o_2.e)
            B_2.w(composer, localMap, A1.o_2.d)
            val setCompositeKeyHash = A1.o_2.f
            // The hash setter runs only when S is true or Q() differs from the hash taken before
            // the node call, so an unchanged hash is not set again.
            if (composerImpl.S || composerImpl.Q() != compositeKeyHash) {
                org.bouncycastle.jcajce.provider.asymmetric.a_2.u(compositeKeyHash, composerImpl, compositeKeyHash, setCompositeKeyHash)
            }
            B_2.w(composer, materializedModifier, A1.o_2.c)

            val painter = a.a_2.N(2131231100, composer, 0)
            val iconModifier = androidx.compose.foundation.layout.c_2.n(Modifier, 54f)
            val cornerRadius = 16f
            // The same cornerRadius feeds both the clip here and the border shape below, so the
            // two stay equal.
            val clippedIcon = W.j_2.O(iconModifier, D0.f_2.b(cornerRadius))
            composerImpl.c0(-901919385)
            // Colors are read again under the same key -901919385 instead of reusing colors.
            val borderColors = composerImpl.j(colorsLocal) as AppColors
            composerImpl.q(false)
            m2.f_2.b(
                painter,
                "Wallet loader",
                q_2.q(clippedIcon, 1f, borderColors.iconBorder, D0.f_2.b(cornerRadius)),
                null,
                null,
                0.0f,
                null,
                composer,
                56,
                120
            )
            n1.b_2.c(8f, composer, 6)
            String.empty()

            // Read the theme typography
            composerImpl.c0(1657966960)
            val typography = composerImpl.j(LocalTypography) as AppTypography
            composerImpl.q(false)
            val textStyle = typography.body
            // Receives an empty string, a modifier from a_2.n(Modifier, 2f, 0f, 2), and
            // typography.body as its style.
            U0_2.b(
                "",
                androidx.compose.foundation.layout.a_2.n(Modifier, 2f, 0.0f, 2),
                0L, 0L, 0L,
                W1.k_2(3),
                0L, 2, false, 1, 0,
                textStyle,
                composer,
                48,
                3120,
                54780
            )
            // Pairs with g0(), so every child call above falls inside the container node.
            composerImpl.q(true)
        }
    }
}
