package me.didit.sdk.walletownership

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import me.didit.sdk.models.session.WhiteLabelConfig
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Observable controller driving the Wallet Ownership Verification flow.
 */
internal class WalletOwnershipController internal constructor(
    val token: String,
    val baseUrl: String,
    private val onFinish: (Boolean) -> Unit,
) {
    var state by mutableStateOf<WalletOwnershipState>(WalletOwnershipState.Loading)
        private set

    var context by mutableStateOf<WalletOwnershipContext?>(null)
        private set

    /**
     * SupervisorJob keeps one failed load from cancelling later launches, and Main keeps the state
     * writes on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var didFinish = false

    /** The single allowed method when only one was preselected. */
    val singleMethod: WalletProofMethod?
        get() = context?.allowedMethods?.singleOrNull()

    fun load() {
        scope.launch { reload(initial = true) }
    }

    private suspend fun reload(initial: Boolean) {
        try {
            val ctx = WalletOwnershipApi.context(baseUrl, token)
            // This is stored before the checks below because singleMethod reads this property.
            context = ctx

            // Apply white-label customization if present.
            ctx.customization?.let { raw ->
                WhiteLabelConfig.from(raw)?.let { ThemeManager.applyWhiteLabel(it) }
            }

            // Completion applies on refetch too and overrides any method already chosen.
            if (ctx.isCompleted) {
                state = WalletOwnershipState.Completion
                return
            }

            // On refetch the current Method or Picker state is left as it is.
            if (initial) {
                val single = singleMethod
                state = if (single != null) {
                    WalletOwnershipState.Method(single)
                } else {
                    WalletOwnershipState.Picker
                }
            }
        } catch (e: WalletOwnershipException.Expired) {
            state = WalletOwnershipState.Expired
        } catch (e: WalletOwnershipException.NotFound) {
            state = WalletOwnershipState.NotFound
        } catch (e: Exception) {
            if (initial) {
                // An exception with no message is shown as "Error".
                state = WalletOwnershipState.Failed(e.message ?: "Error")
            }
            // For non-initial reloads (e.g. refetch) failures are silently ignored.
        }
    }

    /** Selects a proof method. */
    fun selectMethod(method: WalletProofMethod) {
        state = WalletOwnershipState.Method(method)
    }

    /** Returns to the picker if multiple methods are allowed. */
    fun clearMethod() {
        // With exactly one allowed method there is no picker, so the state stays unchanged.
        if (singleMethod == null) {
            state = WalletOwnershipState.Picker
        }
    }

    /** Moves the flow to the completion state. */
    fun markSuccess() {
        state = WalletOwnershipState.Completion
    }

    /** Reloads the context without resetting the current method selection. */
    fun refetch() {
        scope.launch { reload(initial = false) }
    }

    /** Fires the completion callback exactly once. */
    fun finish(success: Boolean) {
        // Later calls are ignored, whatever success value they pass.
        if (didFinish) return
        didFinish = true
        onFinish(success)
    }
}
