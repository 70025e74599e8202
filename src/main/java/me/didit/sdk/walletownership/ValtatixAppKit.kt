package me.didit.sdk.walletownership

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.navigation.NavHostController
import com.valtatix.appkit.client.AppKit
import me.didit.sdk.core.utils.SdkLogger
import java.lang.ref.WeakReference

/**
 * Glue between the SDK and the wallet-connection kit. Keeps the host's configuration (application
 * and project id), the activity currently hosting the wallet-ownership flow and the nav controller
 * the kit's screens open on, and installs the [WalletSigning] provider that
 * [WalletSignerRegistry] reads.
 *
 * Once the kit accepts the configuration, [configure] installs [AppKitWalletSigner], which offers the
 * kit's wallets and signs through them; when the kit refuses it, [NoopWalletSigner] is installed,
 * which offers no wallet for any chain.
 */
internal object ValtatixAppKit {
    private var application: Application? = null
    private var projectId: String? = null

    // Held weakly so a destroyed activity is not kept alive by this process-wide object.
    private var activity: WeakReference<ComponentActivity>? = null
    private var navController: NavHostController? = null

    /** Stores the host's configuration, sets the kit up with it and installs the matching signer. */
    fun configure(application: Application, projectId: String) {
        this.application = application
        this.projectId = projectId
        AppKit.initialize(
            application,
            projectId,
            onSuccess = { WalletSignerRegistry.provider = AppKitWalletSigner },
            onError = { e ->
                SdkLogger.error { "[ValtatixAppKit] configure failed: ${e.message}" }
                WalletSignerRegistry.provider = NoopWalletSigner()
            },
        )
    }

    /** The activity hosting the wallet-ownership flow, while it is alive. */
    val currentActivity: ComponentActivity?
        get() = activity?.get()

    /** Remembers the activity hosting the wallet-ownership flow. */
    fun register(activity: ComponentActivity) {
        this.activity = WeakReference(activity)
    }

    /** Remembers the nav controller the kit's destinations are added to. */
    fun attachNavController(navController: NavHostController) {
        this.navController = navController
    }

    /** Forgets the activity and nav controller once the flow's content leaves composition. */
    fun detach() {
        navController = null
        activity = null
    }
}
