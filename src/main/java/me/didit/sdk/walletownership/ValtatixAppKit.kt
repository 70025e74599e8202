package me.didit.sdk.walletownership

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.navigation.NavHostController
import java.lang.ref.WeakReference

/**
 * Glue between the SDK and the wallet-connection kit. Keeps the host's configuration (application
 * and project id), the activity currently hosting the wallet-ownership flow and the nav controller
 * the kit's screens open on, and installs the [WalletSigning] provider that
 * [WalletSignerRegistry] reads.
 *
 * No wallet-connection kit is linked into this build, so no wallet can be paired and nothing can
 * sign: [configure] installs [NoopWalletSigner], which offers no wallet for any chain. The
 * message-signing screen then lists no wallet and its Sign button stays disabled; a signer that
 * pretended to sign would produce signatures the server rejects.
 */
internal object ValtatixAppKit {
    private var application: Application? = null
    private var projectId: String? = null

    // Held weakly so a destroyed activity is not kept alive by this process-wide object.
    private var activity: WeakReference<ComponentActivity>? = null
    private var navController: NavHostController? = null

    /** Stores the host's configuration and installs the signer for this build. */
    fun configure(application: Application, projectId: String) {
        this.application = application
        this.projectId = projectId
        WalletSignerRegistry.provider = NoopWalletSigner()
    }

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
