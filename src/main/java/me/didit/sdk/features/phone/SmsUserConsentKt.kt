/*
 * Wires the SMS User Consent API into a Compose effect that listens for an incoming SMS, shows the
 * system consent prompt, and passes a code extracted from the approved message to a callback. Each
 * arm registers a broadcast receiver and starts a consent request. A matching broadcast either
 * launches the prompt at once or parks its intent until the next resume. The prompt's result is
 * checked against the current arm key before the code is delivered. Declined prompts, messages
 * without a usable code and timeouts all start a fresh request.
 */
package me.didit.sdk.features.phone

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Parcelable
import android.util.Log

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.ui.components.extractOtpCode

/**
 * Listens for an incoming SMS through the SMS User Consent API while composed and passes
 * the extracted code of [codeLength] digits to [onCode]. Listening is re-armed whenever
 * [armKey] changes.
 */
@Composable
fun SmsUserConsentEffect(
    armKey: Int,
    codeLength: Int,
    onCode: (String) -> Unit,
) {
    // The launcher callback and the receiver are created once per key, so they read these holders
    // to see the latest parameters instead of the values captured when they were built.
    val currentOnCode by rememberUpdatedState(onCode)
    val currentCodeLength by rememberUpdatedState(codeLength)
    val currentArmKey by rememberUpdatedState(armKey)
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    /**
     * The arm key that is currently active. Consent results can land late; if the active
     * arm doesn't match, the result is dropped.
     */
    val armedKey = remember { mutableIntStateOf(Int.MIN_VALUE) }

    // Passing null as the sender lets a message from any sender trigger the prompt. A failure to
    // start is only logged, so the effect then just never receives a broadcast.
    val startListening = remember(context) {
        {
            SmsRetriever.getClient(context).startSmsUserConsent(null)
                .addOnFailureListener { error ->
                    if (SdkLogger.isEnabled) {
                        Log.w("DiditSDK", "[SmsUserConsent] startSmsUserConsent unavailable: $error")
                    }
                }
        }
    }

    // The code is extracted before the arm check, but it is only used if that check passes.
    val consentLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val message = result.data?.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE)
            val code = message?.let { extractOtpCode(it, currentCodeLength) }
            // armedKey is set only inside the arm effect and is reset to Int.MIN_VALUE on dispose.
            // A result that arrives after dispose, or while the new key is not yet armed,
            // therefore mismatches and is dropped without re-arming.
            if (armedKey.intValue != currentArmKey) {
                if (SdkLogger.isEnabled) {
                    Log.i("DiditSDK", "[SmsUserConsent] Ignoring consent result from a previous send")
                }
                return@rememberLauncherForActivityResult
            }
            // Both conditions must hold. For example, with codeLength 6, an approved message with
            // no 6-digit code falls to the else branch and listening restarts.
            if (result.resultCode == Activity.RESULT_OK && code != null) {
                currentOnCode(code)
            } else {
                if (SdkLogger.isEnabled) {
                    Log.i(
                        "DiditSDK",
                        if (result.resultCode == Activity.RESULT_OK) {
                            "[SmsUserConsent] No $currentCodeLength-digit code in consented message, re-arming"
                        } else {
                            "[SmsUserConsent] Consent declined, re-arming"
                        },
                    )
                }
                // No usable code: listen again so the next message prompts once more.
                startListening()
            }
        }
    // A launch failure is logged and swallowed, so no exception escapes the receiver or the
    // lifecycle observer.
    val launchConsent = remember(consentLauncher) {
        { intent: Intent ->
            runCatching { consentLauncher.launch(intent) }
                .onFailure { error ->
                    if (SdkLogger.isEnabled) {
                        Log.w("DiditSDK", "[SmsUserConsent] Consent prompt launch failed: $error")
                    }
                }
        }
    }

    /**
     * A consent intent that arrived while the lifecycle was not `RESUMED`. It is launched
     * on the next `ON_RESUME`.
     */
    val pendingConsent = remember { mutableStateOf<Intent?>(null) }
    // Keyed on the lifecycle owner only, so the observer survives arm changes and drains whatever
    // intent is pending when it resumes.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                pendingConsent.value?.let { pending ->
                    pendingConsent.value = null
                    launchConsent(pending)
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // When armKey changes, for example from 1 to 2, the previous receiver is disposed first, then
    // this block re-arms with key 2 and issues a new consent request.
    DisposableEffect(armKey) {
        armedKey.intValue = armKey

        val receiver = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context, intent: Intent) {
                if (intent.action != SmsRetriever.SMS_RETRIEVED_ACTION) return
                // API 34 and later use the typed lookup. Older versions use the deprecated lookup
                // with a safe cast, so an extra of the wrong type yields null.
                val status = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    intent.getParcelableExtra(
                        SmsRetriever.EXTRA_STATUS,
                        Status::class.java,
                    )
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<Parcelable>(SmsRetriever.EXTRA_STATUS) as? Status
                }

                // Status codes other than SUCCESS and TIMEOUT, and a missing status, are ignored,
                // and in those cases listening is not restarted.
                when (status?.statusCode) {
                    CommonStatusCodes.SUCCESS -> {
                        val consentIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            intent.getParcelableExtra(
                                SmsRetriever.EXTRA_CONSENT_INTENT,
                                Intent::class.java,
                            )
                        } else {
                            @Suppress("DEPRECATION")
                            intent.getParcelableExtra<Parcelable>(SmsRetriever.EXTRA_CONSENT_INTENT) as? Intent
                        }
                        if (consentIntent != null) {
                            // The prompt is only started while resumed. Otherwise the intent is
                            // stored, and a later broadcast overwrites an earlier pending one.
                            if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                                launchConsent(consentIntent)
                            } else {
                                pendingConsent.value = consentIntent
                            }
                        }
                    }

                    CommonStatusCodes.TIMEOUT -> startListening()
                }
            }
        }

        // Requiring SmsRetriever.SEND_PERMISSION limits which senders can deliver the exported
        // broadcast.
        ContextCompat.registerReceiver(
            context,
            receiver,
            IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION),
            SmsRetriever.SEND_PERMISSION,
            null,
            ContextCompat.RECEIVER_EXPORTED, // Only senders holding SEND_PERMISSION can deliver.
        )

        // Start listening for the next consent broadcast
        startListening()

        // Clearing the arm key makes late results be ignored, and clearing the pending intent
        // stops a stale prompt on the next resume.
        onDispose {
            armedKey.intValue = Int.MIN_VALUE
            pendingConsent.value = null
            // Unregistering is wrapped so that an exception from it does not escape disposal.
            runCatching { context.unregisterReceiver(receiver) }
        }
    }
}
