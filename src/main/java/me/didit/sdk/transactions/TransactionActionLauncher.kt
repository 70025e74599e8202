/*
 * Launches the pending action on a transaction result, then polls the transaction once the user
 * comes back. launch marks one transaction id as in flight and either starts the native
 * wallet-ownership activity, using a token taken from the action URL, or opens the URL in a Custom
 * Tab or a browser. Coming back is detected by the activity's completion callback or by a
 * lifecycle watcher, and either one starts beginPoll. beginPoll fetches the transaction up to ten
 * times and reports the result through onTransactionUpdated. The error and poll-end paths call
 * finishAction, which clears the in-flight id so a later launch can proceed.
 */
package me.didit.sdk.transactions

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log

import androidx.browser.customtabs.CustomTabsIntent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import me.didit.sdk.DiditSdk
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.walletownership.WalletOwnershipActivity

internal object TransactionActionLauncher {

    /**
     * Ten attempts 1.5 s apart give a window of about 15 s after the user returns.
     */
    private const val POLL_INTERVAL_MS = 1_500L
    private const val POLL_ATTEMPTS = 10

    /**
     * SupervisorJob keeps one failed coroutine from cancelling the scope, and Main runs
     * startActivity and watcher registration on the UI thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** transaction_id with an action currently in flight */
    private var activeTransactionId: String? = null
    /**
     * Holds the one registered watcher, so a new external launch replaces the old watcher instead
     * of stacking them.
     */
    private var returnWatcher: Application.ActivityLifecycleCallbacks? = null

    /**
     * Auto-launch a transaction's pending action. The native wallet-ownership
     * flow is used only when [DiditTransactionOptions.useNativeWalletOwnership]
     * is opted in; everything else opens externally.
     */
    fun launch(
        result: DiditTransactionResult,
        transactionToken: String,
        baseUrl: String,
        options: DiditTransactionOptions,
    ) {
        // A result with no action is dropped with no callback.
        val action = result.actionRequired ?: return
        // While an action is in flight, a second result is not launched but is still passed to
        // onTransactionUpdated.
        if (activeTransactionId != null) {
            if (SdkLogger.isEnabled()) {
                Log.e("DiditSDK", "[TransactionActionLauncher] Action already in progress for $activeTransactionId; ignoring auto-launch for ${result.transactionId}")
            }
            options.onTransactionUpdated?.invoke(result)
            return
        }
        activeTransactionId = result.transactionId

        val token = widgetToken(action)
        val ctx = DiditSdk.applicationContext
        // If any condition fails, even a wallet_ownership action with no token or context uses the
        // external path.
        if (options.useNativeWalletOwnership && action.type == "wallet_ownership" && token != null && ctx != null) {
            // Assigning here replaces any callback set by an earlier launch.
            WalletOwnershipActivity.onCompleted = {
                beginPoll(result, transactionToken, baseUrl, options)
            }
            val intent = WalletOwnershipActivity.intent(ctx, token, baseUrl)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(intent)
        } else {
            scope.launch { openExternally(action, result, transactionToken, baseUrl, options) }
        }
    }

    /**
     * Open the action URL in an in-app Custom Tab and start polling as soon as
     * the user returns from it. Falls back to a plain external browser intent if
     * no Custom Tabs-capable browser is available.
     */
    private fun openExternally(
        action: DiditTransactionActionRequired,
        initial: DiditTransactionResult,
        transactionToken: String,
        baseUrl: String,
        options: DiditTransactionOptions,
    ) {
        val url = action.url
        val ctx = DiditSdk.applicationContext
        // Clearing the in-flight id keeps later launches from being blocked, although no update
        // callback fires.
        if (url == null || ctx == null) {
            if (SdkLogger.isEnabled()) {
                Log.e("DiditSDK", "[TransactionActionLauncher] Cannot open ${action.type}: missing ${if (url == null) "url" else "context"}")
            }
            finishAction()
            return
        }
        // Never open a non-http(s) URL.
        val uri = Uri.parse(url)
        val scheme = uri.scheme
        // Schemes such as intent: or javascript:, and a relative URL with a null scheme, stop
        // here.
        if (scheme != "https" && scheme != "http") {
            if (SdkLogger.isEnabled()) {
                Log.e("DiditSDK", "[TransactionActionLauncher] Refusing to open non-http url: $url")
            }
            finishAction()
            return
        }
        try {
            val customTabs = CustomTabsIntent.Builder().build()
            val intent = customTabs.intent
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.data = uri
            ctx.startActivity(intent, customTabs.startAnimationBundle)
        } catch (e: Exception) {
            // No Custom Tabs provider — fall back to any external browser.
            try {
                // Fallback when building or starting the Custom Tab throws.
                ctx.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (e2: Exception) {
                if (SdkLogger.isEnabled()) Log.e("DiditSDK", "[TransactionActionLauncher] No browser available: ${e2.message}")
                finishAction()
                return
            }
        }
        // Polling waits until the user returns, not until the tab opens.
        watchForReturn(ctx) { beginPoll(initial, transactionToken, baseUrl, options) }
    }

    private fun watchForReturn(ctx: Context, onReturn: () -> Unit) {
        // Without an Application context there is no way to watch for the return, so polling
        // starts at once.
        val app = ctx.applicationContext as? Application ?: run { onReturn(); return }
        returnWatcher?.let { app.unregisterActivityLifecycleCallbacks(it) }
        // Only a resume that follows a stop counts as a return, so the tab must first cover the
        // app's activity.
        var leftScreen = false
        val watcher = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStopped(activity: Activity) { leftScreen = true }
            override fun onActivityResumed(activity: Activity) {
                if (leftScreen) {
                    app.unregisterActivityLifecycleCallbacks(this)
                    // The identity check keeps this from clearing a newer watcher that replaced
                    // this one.
                    if (returnWatcher === this) returnWatcher = null
                    onReturn()
                }
            }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        }
        returnWatcher = watcher
        app.registerActivityLifecycleCallbacks(watcher)
    }

    private fun widgetToken(action: DiditTransactionActionRequired): String? {
        val url = action.url ?: return null
        return Uri.parse(url).pathSegments?.lastOrNull { it.isNotBlank() }
    }

    private fun beginPoll(
        initial: DiditTransactionResult,
        transactionToken: String,
        baseUrl: String,
        options: DiditTransactionOptions,
    ) {
        scope.launch {
            var last: DiditTransactionResult? = null
            repeat(POLL_ATTEMPTS) {
                // The delay comes before each fetch, so the first request goes out 1.5 s after the
                // return.
                delay(POLL_INTERVAL_MS)
                // A failed fetch uses up the attempt but leaves last unchanged.
                val fresh = runCatching { TransactionApi.fetch(baseUrl, transactionToken, initial.transactionId) }.getOrNull()
                    ?: return@repeat
                last = fresh
                // Stops early once the action is gone or the status differs from the initial one.
                if (fresh.actionRequired == null || fresh.status != initial.status) {
                    finishAction()
                    options.onTransactionUpdated?.invoke(fresh)
                    return@launch
                }
            }
            // After all ten attempts, the last successful fetch is reported; if every fetch
            // failed, no callback fires.
            finishAction()
            last?.let { options.onTransactionUpdated?.invoke(it) }
        }
    }

    private fun finishAction() { activeTransactionId = null }
}
