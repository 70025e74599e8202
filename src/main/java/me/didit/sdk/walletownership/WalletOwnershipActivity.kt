/*
 * Hosts the wallet-ownership flow as its own Activity. Callers build the launch intent with
 * intent(), which stores the token and base url as extras, and onCreate reads them back.
 * attachBaseContext runs before onCreate and swaps in a context whose locale comes from the SDK
 * configuration or the device. The Compose content builds one controller whose completion callback
 * reports the result through the static onCompleted, clears it and closes the Activity. A NavHost
 * inside a bottom-sheet layout shows the flow and the appKitGraph destinations, with the nav
 * controller attached to ValtatixAppKit while the composition lives.
 */
package me.didit.sdk.walletownership

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ModalBottomSheetValue
import androidx.compose.material.rememberModalBottomSheetState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.google.accompanist.navigation.material.BottomSheetNavigator
import com.google.accompanist.navigation.material.ExperimentalMaterialNavigationApi
import com.google.accompanist.navigation.material.ModalBottomSheetLayout
import com.valtatix.appkit.ui.appKitGraph
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.localization.SupportedLanguage
import me.didit.sdk.ui.theme.DiditTheme
import me.didit.sdk.walletownership.ui.WalletOwnershipFlow
import java.util.Locale

/**
 * Standalone host for the wallet-ownership flow, shown inside a bottom sheet
 * navigator. The session token and base url are passed as intent extras.
 */
class WalletOwnershipActivity : ComponentActivity() {

    /**
     * These keys are shared by intent() and onCreate, so renaming one side alone makes onCreate
     * finish at once.
     */
    companion object {
        const val EXTRA_TOKEN = "wallet_ownership_token"
        const val EXTRA_BASE_URL = "wallet_ownership_base_url"

        /** Invoked with the outcome when the flow completes; cleared afterwards. */
        var onCompleted: ((Boolean) -> Unit)? = null

        fun intent(context: Context, token: String, baseUrl: String): Intent =
            Intent(context, WalletOwnershipActivity::class.java).apply {
                putExtra(EXTRA_TOKEN, token)
                putExtra(EXTRA_BASE_URL, baseUrl)
            }
    }

    override fun attachBaseContext(newBase: Context) {
        // Lock this host Activity to the configured language locale, falling
        // back to the device's language when none is set.
        val code = DiditSdk.configuration?.languageLocale?.code
            ?: SupportedLanguage.fromDeviceLocale().code
        // A code such as "pt-BR" becomes Locale("pt", "BR"). A code with more hyphenated parts
        // keeps only the first two, and a code without a hyphen becomes a language-only locale.
        val deviceLocale =
            if (code.contains("-")) {
                val parts = code.split("-")
                Locale(parts[0], parts[1])
            } else {
                Locale(code)
            }
        val config = newBase.resources.configuration
        config.setLocale(deviceLocale)
        super.attachBaseContext(newBase.createConfigurationContext(config))
    }

    @OptIn(ExperimentalMaterialApi::class, ExperimentalMaterialNavigationApi::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val token = intent.getStringExtra(EXTRA_TOKEN)
        val baseUrl = intent.getStringExtra(EXTRA_BASE_URL)
        // A missing extra closes the Activity before onCompleted is read, so the caller gets no
        // callback in that case.
        if (token == null || baseUrl == null) {
            finish()
            return
        }
        ValtatixAppKit.register(this)
        enableEdgeToEdge()
        setContent {
            DiditTheme {
                // The sheet starts hidden, and the flow itself is the NavHost's page content
                // rather than a sheet destination.
                val sheetState = rememberModalBottomSheetState(
                    initialValue = ModalBottomSheetValue.Hidden,
                )
                val bottomSheetNavigator = remember { BottomSheetNavigator(sheetState) }
                val navController = rememberNavController(bottomSheetNavigator)
                // remember keeps one controller across recompositions, so recomposing does not
                // create a second controller with its own callback.
                val controller = remember {
                    WalletOwnershipController(
                        token = token,
                        baseUrl = baseUrl,
                    ) { success ->
                        onCompleted?.invoke(success)
                        // Clearing the static callback after one call keeps a second completion,
                        // or a later launch, from reaching the old listener.
                        onCompleted = null
                        finish()
                    }
                }
                // System back ends the flow as not completed, like the close button.
                BackHandler { controller.finish(success = false) }
                // Keyed on navController, so attach runs once per controller, and detach runs when
                // the composition leaves or the controller changes.
                DisposableEffect(navController) {
                    ValtatixAppKit.attachNavController(navController)
                    onDispose { ValtatixAppKit.detach() }
                }
                ModalBottomSheetLayout(
                    bottomSheetNavigator = bottomSheetNavigator,
                    content = {
                        NavHost(navController = navController, startDestination = "wallet_ownership") {
                            composable("wallet_ownership") {
                                WalletOwnershipFlow(controller = controller)
                            }
                            // appKitGraph adds that library's destinations to this same graph,
                            // next to the start destination.
                            appKitGraph(navController)
                        }
                    },
                )
            }
        }
    }
}
