/*
 * Shows a message that NFC reading can't be done on this device and, when skipping is allowed,
 * asks the backend to skip the NFC step. Two pieces of remembered state drive it: isSkipping marks
 * a skip request in flight, and skipError holds the last failure text. The mount effect sets
 * isSkipping. A second effect, keyed on both values, sends the request through
 * NfcApiClient.skipNfc, merges the reply into the cached session step data and then calls
 * onComplete with the next step. On failure it clears isSkipping and stores the error, which
 * brings back the Skip button for a retry.
 */
package me.didit.sdk.features.nfc.ui

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.nfc.NfcApiClient
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * NFC Unavailable Screen
 *
 * Displayed when NFC scanning can't be done on this device.
 *
 * When [allowSkip] is set, the NFC step is skipped automatically as soon
 * as the screen is shown.
 */
@Composable
fun NfcUnavailableScreen(
    currentFeatureIndex: Int,
    totalFeatures: Int,
    allowSkip: Boolean,
    onClose: (() -> Unit)? = null,
    onComplete: (SessionCurrentStep) -> Unit
) {
    val dimensions = DiditDimensions

    // Skip flow state — only meaningful when allowSkip=true.
    var isSkipping by remember { mutableStateOf(false) }
    // Null means no error to show; it also acts as a key of the sending effect, so a change to it
    // restarts that effect.
    var skipError by remember { mutableStateOf<String?>(null) }

    // Auto-fire the skip immediately on mount when skipping is allowed: the effect keyed on
    // isSkipping below sends the request.
    LaunchedEffect(Unit) {
        // When allowSkip is false neither flag is ever set, so no request is sent and the screen
        // stays a plain message.
        if (allowSkip) {
            isSkipping = true
            skipError = null
        }
    }

    ScreenContainer {
        // currentFeatureIndex counts from zero while the header counts from one, so index 0 of 3
        // features shows step 1 of 3.
        FeatureStepsHeader(
            currentStep = currentFeatureIndex + 1,
            totalSteps = totalFeatures,
            onClose = onClose
        )

        // Together with the equal-weight Spacer after the body, this splits the leftover height
        // evenly, so the body sits centred between the header and the bottom area.
        Spacer(modifier = Modifier.weight(1f))

        // Body — message, optional error and the loading state.
        Column(
            modifier = Modifier.padding(dimensions.spacingLG),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(dimensions.spacingXL)
        ) {
            Text(
                text = "📱",
                fontSize = 48.sp,
                textAlign = TextAlign.Center
            )

            Text(
                text = stringResource(R.string.nfc_not_supported_title),
                style = DiditTypography.title,
                textAlign = TextAlign.Center,
                color = ThemeManager.primary,
                modifier = Modifier.fillMaxWidth()
            )

            Text(
                text = stringResource(R.string.nfc_not_supported_description),
                style = DiditTypography.body,
                textAlign = TextAlign.Center,
                color = ThemeManager.secondary,
                modifier = Modifier.fillMaxWidth()
            )

            // Error message (if any) — only set when a skip failed.
            skipError?.let { error ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            color = Color.Red.copy(alpha = 0.1f),
                            shape = RoundedCornerShape(dimensions.radiusMedium)
                        )
                        .padding(dimensions.spacingMD),
                    horizontalArrangement = Arrangement.spacedBy(dimensions.spacingSM),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Default.Warning,
                        contentDescription = null,
                        tint = Color.Red
                    )
                    Text(
                        text = error,
                        style = DiditTypography.body,
                        color = Color.Red
                    )
                }
            }

            // Shown only while a skip request runs; the effect clears isSkipping on both success
            // and failure, which removes it.
            if (isSkipping) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(dimensions.spacingSM),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = ThemeManager.button1,
                        strokeWidth = 2.dp
                    )
                    Text(
                        text = stringResource(R.string.upload_processing),
                        style = DiditTypography.body,
                        color = ThemeManager.secondary
                    )
                }
            }
        }

        Spacer(modifier = Modifier.weight(1f))

        // Hidden while a request runs and whenever skipping isn't allowed. Because the mount
        // effect starts a skip at once, this mostly serves as a retry after a failure. Pressing it
        // clears the old error and sets isSkipping, which changes the effect keys and sends again.
        if (allowSkip && !isSkipping) {
            Column(
                modifier = Modifier.padding(dimensions.spacingLG),
                verticalArrangement = Arrangement.spacedBy(dimensions.spacingMD)
            ) {
                PrimaryButton(
                    text = stringResource(R.string.nfc_skip),
                    onClick = {
                        isSkipping = true
                        skipError = null
                    },
                    enabled = !isSkipping
                )
                PoweredByView()
            }
        }
    }

    // Restarts whenever the skip state or the error changes; sends the skip when one was asked for,
    // on mount or from the Skip button. The state is read here, as the key: read inside, an effect
    // launched before the mount effect set it would see it set and send a second request.
    val skipRequested = isSkipping
    LaunchedEffect(skipRequested, skipError) {
        if (skipRequested) {
            try {
                // A missing token or context is thrown so it takes the same failure path as a
                // failed call, showing "No session token" or "No application context" in the error
                // row.
                val token = DiditSdk.sessionToken ?: throw Exception("No session token")
                val context = DiditSdk.applicationContext ?: throw Exception("No application context")
                val response = NfcApiClient.skipNfc(token, context)
                // The cache is updated before onComplete, so the cached session step data already
                // reflects the reply when the next step is handed on.
                updateSessionFromResponse(response)
                isSkipping = false
                onComplete(response.nextStepEnum)
            } catch (e: Exception) {
                // Clearing isSkipping and setting skipError change the effect keys, so the effect
                // restarts, finds skipRequested false and does nothing until Skip is pressed
                // again.
                isSkipping = false
                // Falls back to a fixed text when the exception has no message, so the error row
                // still appears.
                skipError = e.message ?: "Skip failed"
                if (SdkLogger.isEnabled()) Log.d("DiditSDK", "[NfcUnavailableScreen] Skip failed: ${e.message}")
            }
        }
    }
}

/**
 * Merges a [NextStepResponse] into the cached session step data, if any.
 */
private fun updateSessionFromResponse(response: NextStepResponse) {
    // With no cached step data, the function returns without storing anything from the reply.
    val existing = DiditSdk.sessionStepData ?: return
    // The result of response.applyTo on the existing data replaces the cache through
    // updateSessionStepData.
    DiditSdk.updateSessionStepData(response.applyTo(existing))
}
