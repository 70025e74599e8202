/*
 * Another kind-indexed Runnable whose target is cast according to the branch it runs. The branches
 * replay a deferred hover exit, write a profile, track every item by its key, forward to
 * credential-controller and logger entry points, and set a label on a prompt activity.
 */
package app.dispatch

import android.content.Context
import androidx.credentials.playservices.controllers.identityauth.beginsignin.CredentialProviderBeginSignInController
import androidx.credentials.playservices.controllers.identitycredentials.createpasswordcredential.CreatePasswordCredentialController
import app.common.InlineExecutor
import app.model.TrackedItem
import app.profile.ProfileWriter
import app.tracking.Tracker
import com.appsflyer.AFLogger
import com.appsflyer.internal.AFg1hSDK
import com.yubico.yubikit.android.ui.OtpActivity
import com.yubico.yubikit.android.ui.YubiKeyPromptActivity

class SwitchRunnable(val target: Any?, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val hovered = target as ComposeHostView
                hovered.hoverExitPending = false
                val event = hovered.lastMotionEvent
                // The pending flag is cleared before the check. The stored event must still be
                // ACTION_HOVER_EXIT (10); otherwise this throws IllegalStateException, and a null
                // event throws NullPointerException.
                check(event!!.actionMasked == 10) { "The ACTION_HOVER_EXIT event was not cleared." }
                hovered.sendMotionEvent(event)
            }
            1 -> {
                val deviceCtx = target as Context
                ProfileWriter.write(deviceCtx, InlineExecutor(), ProfileWriter.DEFAULT_CALLBACK, false)
            }
            2 -> {
                val tracker = target as Tracker
                // Items are tracked one at a time by key, in the collection's iteration order.
                for (id in tracker.items as Iterable<*>) tracker.track((id as TrackedItem).key())
            }
            3 -> CredentialProviderBeginSignInController.`$r8$lambda$XT5K_AZvAW1ghUnM_MzUj7fBAsk`(target as CredentialProviderBeginSignInController)
            4 -> CreatePasswordCredentialController.`$r8$lambda$YR__lKTBH2zm3HC5e7AY2lh5Xr0`(target as CreatePasswordCredentialController)
            5 -> AFLogger.c(target as Array<AFg1hSDK>)
            else -> {
                val otpActivity: YubiKeyPromptActivity = target as OtpActivity
                // The flag c chooses which of the two string resources is set on g.
                val label = if (otpActivity.c) {
                    2131953381
                } else {
                    2131953380
                }
                otpActivity.g.setText(label)
            }
        }
    }
}
