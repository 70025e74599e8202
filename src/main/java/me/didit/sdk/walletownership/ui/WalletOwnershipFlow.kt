package me.didit.sdk.walletownership.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import me.didit.sdk.R
import me.didit.sdk.ui.theme.ThemeManager
import me.didit.sdk.walletownership.WalletOwnershipContext
import me.didit.sdk.walletownership.WalletOwnershipController
import me.didit.sdk.walletownership.WalletOwnershipState
import me.didit.sdk.walletownership.WalletProofMethod

/**
 * Root composable for the wallet-ownership flow. Loads the controller once
 * and animates between the screens for each [WalletOwnershipController.state]
 * (loading / picker / method screens / completion / expiry / failure).
 */
@Composable
internal fun WalletOwnershipFlow(
    controller: WalletOwnershipController,
) {
    // Keyed on Unit, so load() runs once when the flow enters composition and is not repeated when
    // the state changes.
    LaunchedEffect(Unit) { controller.load() }

    // The incoming screen slides in from the right and the outgoing one slides out to the left,
    // each by a sixth of the width (60 px on a 360 px screen), with 260 ms fades.
    AnimatedContent(
        targetState = controller.state,
        transitionSpec = {
            (slideInHorizontally { width -> width / 6 } + fadeIn(animationSpec = tween(260)))
                .togetherWith(
                    slideOutHorizontally { width -> -width / 6 } + fadeOut(animationSpec = tween(260)),
                )
        },
        label = "wallet-ownership",
    ) { state ->
        when (state) {
            is WalletOwnershipState.Loading -> {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(color = ThemeManager.button1)
                }
            }

            is WalletOwnershipState.Picker -> {
                // Without a loaded context the picker slot renders nothing rather than a screen
                // built on missing data.
                val ctx = controller.context ?: return@AnimatedContent
                WalletOwnershipScaffold(
                    entryChrome(controller = controller, context = ctx),
                    {},
                ) {
                    WalletOwnershipMethodPicker(
                        methods = ctx.allowedMethods,
                        onSelect = { method -> controller.selectMethod(method) },
                    )
                }
            }

            is WalletOwnershipState.Method -> {
                // As with the picker, a null context leaves this slot empty.
                val ctx = controller.context ?: return@AnimatedContent
                MethodScreen(controller = controller, context = ctx, method = state.method)
            }

            is WalletOwnershipState.Completion -> {
                // Completion does not need the context; when it is null the screen is shown in
                // non-callback mode.
                val ctx = controller.context
                WalletOwnershipCompletionScreen(
                    hasCallback = ctx?.callbackUrl != null,
                    onContinue = { controller.finish(success = true) },
                )
            }

            is WalletOwnershipState.Failed -> WalletOwnershipFailureScreen(
                message = state.message,
                onRetry = { controller.finish(success = false) },
            )

            is WalletOwnershipState.NotFound -> WalletOwnershipFailureScreen(
                message = stringResource(R.string.wallet_ownership_error_description),
                onRetry = { controller.finish(success = false) },
            )

            is WalletOwnershipState.Expired -> WalletOwnershipExpiredScreen()
        }
    }
}

/**
 * Routes to the screen for [method]. When the controller has a single
 * preselected method the entry chrome is reused; otherwise a step chrome
 * is built whose back action returns to the picker.
 */
@Composable
private fun MethodScreen(
    controller: WalletOwnershipController,
    context: WalletOwnershipContext,
    method: WalletProofMethod,
) {
    val chrome = when {
        // With a preselected single method there is no picker to return to, so the entry chrome is
        // reused and no back action to clearMethod is wired.
        controller.singleMethod != null -> entryChrome(controller = controller, context = context)
        else -> WalletOwnershipChrome(
            isEntry = false,
            progressCurrent = 1,
            progressTotal = 2,
            onBack = { controller.clearMethod() },
            onClose = { controller.finish(success = false) },
            title = methodName(method),
            walletAddress = context.walletAddress,
            chain = context.chain,
            addressLabel = stringResource(R.string.wallet_ownership_address_label),
        )
    }
    // Each method screen receives the same chrome, so the header and close behaviour match across
    // methods.
    when (method) {
        WalletProofMethod.MESSAGE_SIGNING -> {
            MessageSigningScreen(
                controller = controller,
                chrome = chrome,
                chain = context.chain,
                walletAddress = context.walletAddress,
            )
        }

        WalletProofMethod.SCREENSHOT -> ScreenshotProofScreen(
            controller = controller,
            chrome = chrome,
        )

        WalletProofMethod.SELF_DECLARATION -> SelfDeclarationScreen(
            controller = controller,
            chrome = chrome,
        )

        WalletProofMethod.SATOSHI_TEST -> SatoshiTestScreen(
            controller = controller,
            chrome = chrome,
        )

        else -> Unit
    }
}

// ---- Local helpers ----

/**
 * Returns the customization's public app name (or the internal name as a
 * fallback) used to populate the entry-point title with whitelabel details.
 * Returns null when neither name is available — the caller falls back to
 * the generic title in that case.
 */
@Composable
private fun appName(context: WalletOwnershipContext): String? {
    val raw = context.customization
    // Returns null when customization is null or both names are null. The public name wins over
    // the internal name.
    return raw?.appPublicName ?: raw?.appName
}

/**
 * Builds the entry chrome used by the picker and by a preselected single
 * method. With a white-label app name the title names that app; otherwise
 * the generic title is used and, when the session has a `vaspName`, a
 * requested-by line is added. When neither value is present that line is null.
 */
@Composable
private fun entryChrome(
    controller: WalletOwnershipController,
    context: WalletOwnershipContext,
): WalletOwnershipChrome {
    val appName = appName(context)
    val subtitle = if (appName != null) {
        stringResource(R.string.wallet_ownership_title_whitelabel, appName)
    } else {
        stringResource(R.string.wallet_ownership_title)
    }
    // The requested-by line appears only on the generic title. A white-label app name suppresses
    // it even when vaspName is set.
    val vaspLine = if (appName == null && context.vaspName != null) {
        stringResource(R.string.wallet_ownership_requested_by, context.vaspName)
    } else {
        null
    }
    return WalletOwnershipChrome(
        isEntry = true,
        onClose = { controller.finish(success = false) },
        title = subtitle,
        subtitle = stringResource(R.string.wallet_ownership_subtitle),
        vaspLine = vaspLine,
        walletAddress = context.walletAddress,
        chain = context.chain,
        addressLabel = stringResource(R.string.wallet_ownership_address_label),
    )
}
