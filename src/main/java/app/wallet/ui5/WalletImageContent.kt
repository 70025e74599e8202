/*
 * Draws a wallet's image in one of two forms. Type 0 emits a layout node with default alignment
 * that holds a bordered, rounded image and, when the wallet is installed, a badge. Any other type
 * draws only a clipped image. The Boolean argument is not read. Both branches skip all work when
 * the changed bits under 0x51 equal 16 and the composer allows skipping.
 */
package app.wallet.ui5

import androidx.compose.foundation.layout.c_2
import androidx.compose.runtime.B_2
import androidx.compose.runtime.Composer
import app.function.DetectionResultCallback
import app.ui.draw.clipToShape
import app.ui.layout.alignedMeasurePolicy
import app.ui.modifier.AlignmentFactory
import app.ui.modifier.ModifierFactory
import app.ui.modifier.materializeModifier
import app.core.ComposeNodeUpdater
import app.ui.shape.roundedShape
import app.ui.theme.LocalThemeColors
import app.wallet.image.InstalledBadge
import app.wallet.image.WalletImage
import app.wallet.image.bordered
import com.valtatix.android.internal.common.modal.data.model.Wallet
import org.bouncycastle.jcajce.provider.asymmetric.a_2

class WalletImageContent(
    private val wallet: Wallet,
    private val type: Int
) : DetectionResultCallback<Boolean, Composer, Int, Unit> {
    override fun invoke(state: Boolean, composer: Composer, changed: Int) {
        when (type) {
            // Wallet image inside a layout node, with a badge when the wallet is installed
            0 -> {
                // 0x51 covers bits 1, 16 and 64, and a match needs bit 16 set with the other two
                // clear.
                if ((changed and 0x51) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    val measurePolicy = alignedMeasurePolicy(AlignmentFactory.defaultAlignment, false)
                    val keyHash = B_2.j(composer)
                    val localMap = composer.currentCompositionLocalMap
                    val modifier = ModifierFactory
                    val materialized = materializeModifier(composer, modifier)
                    val factory = ComposeNodeUpdater.nodeFactory

                    // Opens a reusable node that endNode below must close. A new node is created
                    // only while inserting; otherwise the existing node is reused.
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(factory)
                    } else {
                        composer.useNode()
                    }
                    B_2.w(composer, measurePolicy, ComposeNodeUpdater.setMeasurePolicy)
                    B_2.w(composer, localMap, ComposeNodeUpdater.setLocalMap)
                    val setKeyHash = ComposeNodeUpdater.setCompositeKeyHash
                    // The key hash is written on first insertion or when it differs from the
                    // remembered value, so an unchanged hash triggers no update.
                    if (composer.inserting || composer.rememberedValue() != keyHash) {
                        a_2.u(keyHash, composer, keyHash, setKeyHash)
                    }
                    B_2.w(composer, materialized, ComposeNodeUpdater.setModifier)

                    val imageUrl = wallet.imageUrl
                    val sized = c_2.n(modifier, 40f)
                    composer.startReplaceableGroup(-901919385)
                    // Theme colors are read inside their own replaceable group, and the outline
                    // color becomes the 1f border.
                    val colors = composer.consume(LocalThemeColors)
                    composer.endReplaceableGroup()
                    val borderColor = colors.outlineColor
                    // The same radius shapes both the border and the clip, so the image is cut
                    // along its border.
                    val radius = 12f

                    WalletImage(
                        imageUrl,
                        false,
                        clipToShape(bordered(sized, 1f, borderColor, roundedShape(radius)), roundedShape(radius)),
                        composer,
                        0
                    )

                    // The group opens and closes whether or not the badge is shown, which keeps
                    // the group structure the same for installed and non-installed wallets.
                    composer.startReplaceableGroup(1147087467)
                    if (wallet.isWalletInstalled) {
                        InstalledBadge(composer, 6)
                    }
                    composer.endReplaceableGroup()
                    composer.endNode()
                }
            }
            // Wallet image only
            else -> {
                if ((changed and 0x51) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    // Uses a smaller 10f radius and no border, with the same 40f value through
                    // c_2.n as type 0.
                    WalletImage(
                        wallet.imageUrl,
                        false,
                        clipToShape(c_2.n(ModifierFactory, 40f), roundedShape(10f)),
                        composer,
                        0
                    )
                }
            }
        }
    }
}
