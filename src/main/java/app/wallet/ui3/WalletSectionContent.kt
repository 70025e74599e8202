/*
 * Composes one of two wallet views, with the mode fixed by which public constructor was used. The
 * private constructor keeps mode, primary, secondary and callback consistent with each other. Mode
 * 0 passes a wallet list, its selected entry and a selection callback to WalletScreens.WalletList.
 * Mode 1 builds a centred row holding a header for the connection step and account. The row adds a
 * spacer and a close button only for steps other than InitialStep. Each invocation recasts
 * primary, secondary and callback to the types its mode expects.
 */
package app.wallet.ui3

import androidx.compose.runtime.B_2
import androidx.compose.runtime.Composer
import androidx.compose.runtime.r_2
import buttons.NavButtons
import com.valtatix.android.internal.common.modal.data.model.Wallet
import header.Headers
import kotlin.jvm.internal.Lambda
import layout.Arrangements
import layout.RowPolicies
import model.WalletEntry
import node.NodeUpdaters
import screens.WalletScreens
import spacing.Spacers
import steps.ConnectionStep
import steps.InitialStep
import ui.Alignments
import ui.EmptyModifier
import ui.Modifiers

class WalletSectionContent private constructor(
  @JvmField val mode: Int,
  @JvmField val primary: Any?,
  @JvmField val secondary: Any?,
  @JvmField val callback: Function<*>
) : Lambda<Unit>(2), (Composer, Int) -> Unit {

  constructor(
    step: ConnectionStep,
    account: Wallet,
    dismissCallback: () -> Unit
  ) : this(1, step, account, dismissCallback)

  /**
   * The trailing Int is unused; it only gives this overload a different signature.
   */
  constructor(
    wallets: List<WalletEntry>,
    selectedWallet: WalletEntry,
    onSelect: (WalletEntry) -> Unit,
    ignored: Int
  ) : this(0, wallets, selectedWallet, onSelect)

  @Suppress("UNCHECKED_CAST")
  override fun invoke(composer: Composer, flags: Int) {
    when (mode) {
      0 -> {
        WalletScreens.WalletList(
          primary as List<WalletEntry>,
          secondary as WalletEntry,
          callback as (WalletEntry) -> Unit,
          composer,
          B_2.z(73)
        )
      }

      else -> {
        // When flags masked with 0xb equals 2 and F() returns true, only W() is called and no
        // header is built.
        if ((flags and 0xb) == 2 && (composer as r_2).F()) {
          composer.W()
        } else {
          val modifier = androidx.compose.foundation.layout.c_2.d(EmptyModifier.INSTANCE, 1.0f)
          val boxPlacement = Arrangements.centered
          val currentStep = primary as ConnectionStep
          val mainAccount = secondary as Wallet
          val onBack = callback as () -> Unit

          // The row node is set up in the same order as elsewhere: g0, node creation or q0, then
          // policy, locals, key hash and modifier, before any child is emitted.
          val policy = RowPolicies.measurePolicy(boxPlacement, Alignments.verticalCenter, composer, 54)
          val keyHash = B_2.j(composer)
          val composerImpl = composer as r_2
          val compositionLocals = composerImpl.l()
          val composedModifier = Modifiers.materialize(composer, modifier)

          val factory = NodeUpdaters.factory
          composerImpl.g0()

          if (composerImpl.S) {
            composerImpl.k(factory)
          } else {
            composerImpl.q0()
          }

          B_2.w(composer, policy, NodeUpdaters.setPolicy)
          B_2.w(composer, compositionLocals, NodeUpdaters.setLocals)
          val setKeyHash = NodeUpdaters.setKeyHash

          if (composerImpl.S || composerImpl.Q() != keyHash) {
            org.bouncycastle.jcajce.provider.asymmetric.a_2.u(keyHash, composerImpl, keyHash, setKeyHash)
          }

          B_2.w(composer, composedModifier, NodeUpdaters.setModifier)

          Headers.WalletHeader(currentStep, mainAccount, composer, 64)

          // The conditional spacer and button sit inside the group opened by c0 and closed by
          // q(false). The row itself is closed afterwards by q(true).
          composerImpl.c0(-943705673)

          // The back action is offered on every step except the initial one
          if (currentStep != InitialStep.INSTANCE) {
            Spacers.Horizontal(20, composer, 6)
            NavButtons.CloseButton(null, null, onBack, composer, 0, 3)
          }

          composerImpl.q(false)
          composerImpl.q(true)
        }
      }
    }
  }
}
