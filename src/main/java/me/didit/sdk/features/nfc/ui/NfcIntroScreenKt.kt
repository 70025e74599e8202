/*
 * Renders the NFC introduction step: a step header, a scrollable area with instructions, a looping
 * muted preview video, tips, and optional error or upload-progress panels, followed by a pinned
 * bottom action area. The coordinator's error, uploading, skipping and status flows, plus its
 * reader's isReading flag, are collected as Compose state, so any change redraws the screen. Taps
 * go back through coordinator calls or the onStartScanning callback. A local isStarting flag
 * covers the gap between a tap and the reader reacting.
 */
package me.didit.sdk.features.nfc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import android.net.Uri
import android.widget.VideoView
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.features.nfc.NfcCoordinator
import me.didit.sdk.features.nfc.models.NfcError
import me.didit.sdk.models.DocumentType
import me.didit.sdk.ui.components.ButtonSeparator
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.components.SecondaryButton
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

@Composable
fun NfcIntroScreen(
  coordinator: NfcCoordinator,
  currentFeatureIndex: Int,
  totalFeatures: Int,
  onClose: (() -> Unit)? = null,
  onStartScanning: () -> Unit
) {
  val currentError by coordinator.currentError.collectAsState()
  val isUploading by coordinator.isUploading.collectAsState()
  val isSkipping by coordinator.isSkipping.collectAsState()
  val uploadStatus by coordinator.uploadStatus.collectAsState()
  val isReading by coordinator.nfcManager.isReading.collectAsState()

  // Set on tap so the primary button shows loading and ignores repeat taps. remember keeps it
  // across recompositions, but not when the composable leaves composition.
  var isStarting by remember { mutableStateOf(false) }

  // Keyed on isReading, so it reruns only when the reading flag flips, not when isStarting
  // changes. A true-to-false flip after a tap clears isStarting and re-enables the button.
  LaunchedEffect(isReading) {
    if (!isReading && isStarting) {
      isStarting = false
    }
  }

  // Reruns only when currentError changes by equality. A new non-null error ends the starting
  // state, so the error panel and the try-again button become usable.
  LaunchedEffect(currentError) {
    if (currentError != null && isStarting) {
      isStarting = false
    }
  }

  ScreenContainer {
    FeatureStepsHeader(
      currentStep = currentFeatureIndex + 1,
      totalSteps = totalFeatures,
      onClose = onClose
    )
    // weight(1f) makes this scroll area take the height left between the header and the bottom
    // section, which keeps the buttons pinned while the content scrolls.
    Column(
      modifier = Modifier
        .weight(1f)
        .verticalScroll(rememberScrollState())
        .padding(DiditDimensions.spacingLG),
      verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingXL)
    ) {
      TitleSection()
      NfcPreviewSection()
      RecommendationsSection()

      // Error Section
      currentError?.let { error ->
        ErrorSection(error = error)
      }

      // Upload Status
      if (isUploading) {
        // uploadStatus may be null here; resolveUploadStatus falls back to the generic processing
        // text.
        UploadStatusSection(uploadStatus = uploadStatus)
      }
    }

    // Read during composition because a CompositionLocal cannot be read inside the click lambdas
    // below.
    val context = LocalContext.current
    BottomSection(
      isStarting = isStarting,
      isUploading = isUploading,
      isSkipping = isSkipping,
      uploadStatus = uploadStatus,
      currentError = currentError,
      allowSkip = coordinator.allowSkip,
      onButtonTap = {
        if (!isStarting && !isUploading && !isSkipping) {
          // The three busy flags block double starts. When an error is showing, the coordinator is
          // told to retry before isStarting is set and the caller starts scanning.
          if (currentError != null) {
            coordinator.retryScanning()
          }
          isStarting = true
          onStartScanning()
        }
      },
      onSkip = { coordinator.skipNfc() },
      onEnableNfc = {
        try {
          // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the context is not an
          // Activity. If the NFC settings screen cannot be opened, the wireless settings screen is
          // tried next. Whether either opens or not, retryScanning runs afterwards.
          val intent = android.content.Intent("android.settings.NFC_SETTINGS")
          intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
          context.startActivity(intent)
        } catch (_: Exception) {
          try {
            val fallbackIntent = android.content.Intent("android.settings.WIRELESS_SETTINGS")
            fallbackIntent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(fallbackIntent)
          } catch (_: Exception) {
            // Could not open any NFC settings
          }
        }
        coordinator.retryScanning()
      }
    )
  }
}

@Composable
private fun TitleSection() {
  Column(
    verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM)
  ) {
    Text(
      text = stringResource(id = R.string.nfc_intro_title),
      style = DiditTypography.title,
      color = ThemeManager.primary,
      modifier = Modifier.fillMaxWidth()
    )
    Text(
      text = stringResource(id = R.string.nfc_intro_description),
      style = DiditTypography.body,
      color = ThemeManager.secondary,
      modifier = Modifier.fillMaxWidth()
    )
  }
}

@Composable
private fun RecommendationsSection() {
  Column(
    verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM)
  ) {
    // The three tips always appear in this fixed order, each with its own icon.
    RecommendationRow(iconResId = R.drawable.ic_nfc_phone_case, text = stringResource(id = R.string.nfc_intro_recommendation1))
    RecommendationRow(iconResId = R.drawable.ic_nfc_hand_still, text = stringResource(id = R.string.nfc_intro_recommendation2))
    RecommendationRow(iconResId = R.drawable.ic_nfc_position_top, text = stringResource(id = R.string.nfc_intro_recommendation3))
  }
}

@Composable
private fun RecommendationRow(iconResId: Int, text: String) {
  Row(
    horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingXS),
    verticalAlignment = Alignment.CenterVertically
  ) {
    Box(
      modifier = Modifier.size(24.dp),
      contentAlignment = Alignment.Center
    ) {
      Icon(
        painter = painterResource(iconResId),
        contentDescription = null,
        modifier = Modifier.size(24.dp),
        tint = ThemeManager.surface1
      )
    }
    // The caption style is copied with tighter letter spacing and a fixed line height, so these
    // rows differ from other small captions.
    Text(
      text = text,
      style = DiditTypography.smallCaption.copy(
        letterSpacing = (-0.48).sp,
        lineHeight = 19.5.sp
      ),
      color = ThemeManager.surface1
    )
  }
}

@Composable
private fun NfcPreviewSection() {
  val context = LocalContext.current

  // Computed once, with no keys, so later changes to the SDK session data do not change the video.
  // The country comes from the session country, then the selected document country, then the
  // expected country. For example, a null session country, a selected country of "dza" and a
  // PASSPORT document type upper-case to "DZA", which picks nfc_passport_algeria.
  val videoRes = remember {
    val sessionData = DiditSdk.sessionStepData
    val countryCode = sessionData?.country
      ?: DiditSdk.selectedDocumentCountry
      ?: sessionData?.countryExpected
    val isAlgeria = countryCode?.uppercase() == "DZA"
    val isPassport = sessionData?.documentType == DocumentType.PASSPORT

    when {
      isPassport && isAlgeria -> R.raw.nfc_passport_algeria
      isPassport -> R.raw.nfc_passport
      isAlgeria -> R.raw.nfc_id_algeria
      else -> R.raw.nfc_id
    }
  }

  // Builds an android.resource URI from the raw resource id, so VideoView can play the bundled
  // clip.
  val videoUri = remember {
    val packageName = context.packageName
    Uri.parse("android.resource://$packageName/${videoRes}")
  }

  // aspectRatio sets the height from the width: a 360dp-wide screen gets a video about 253dp tall.
  AndroidView(
    factory = { ctx ->
      VideoView(ctx).apply {
        setVideoURI(videoUri)
        // Volume is set to zero and looping is turned on only once the media is prepared, and
        // playback starts there.
        setOnPreparedListener { mp ->
          mp.setVolume(0f, 0f)
          mp.isLooping = true
          mp.start()
        }
        // Returning true consumes every touch, so taps never reach the VideoView's own handling.
        setOnTouchListener { _, _ -> true } // Consume touch to prevent interaction
      }
    },
    modifier = Modifier
      .fillMaxWidth()
      .aspectRatio(1.4229249f)
      .clip(RoundedCornerShape(DiditDimensions.radiusMedium))
  )

  DisposableEffect(Unit) {
    onDispose { }
  }
}

/**
 * The message text comes from the error itself, resolved with the current context.
 */
@Composable
private fun ErrorSection(error: NfcError) {
  val context = LocalContext.current
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .background(Color.White.copy(alpha = 0.1f), RoundedCornerShape(DiditDimensions.radiusMedium))
      .padding(DiditDimensions.spacingMD),
    horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
    verticalAlignment = Alignment.CenterVertically
  ) {
    Icon(
      imageVector = Icons.Default.Warning,
      contentDescription = null,
      tint = Color.White
    )
    Text(
      text = error.getDisplayMessage(context),
      style = DiditTypography.body,
      color = Color.White
    )
  }
}

/**
 * Shown only while uploading. The spinner plus the resolved status key tell the user work is in
 * progress.
 */
@Composable
private fun UploadStatusSection(uploadStatus: String?) {
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .background(ThemeManager.onBackground.copy(alpha = 0.05f), RoundedCornerShape(DiditDimensions.radiusMedium))
      .padding(DiditDimensions.spacingMD),
    horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
    verticalAlignment = Alignment.CenterVertically
  ) {
    CircularProgressIndicator(
      modifier = Modifier.size(20.dp),
      strokeWidth = 2.dp,
      color = ThemeManager.button1
    )
    Text(
      text = resolveUploadStatus(uploadStatus),
      style = DiditTypography.body,
      color = ThemeManager.onBackground.copy(alpha = 0.6f)
    )
  }
}

@Composable
private fun BottomSection(
  isStarting: Boolean,
  isUploading: Boolean,
  isSkipping: Boolean,
  uploadStatus: String?,
  currentError: NfcError?,
  allowSkip: Boolean,
  onButtonTap: () -> Unit,
  onSkip: () -> Unit,
  onEnableNfc: () -> Unit
) {
  Column(
    modifier = Modifier
      .padding(DiditDimensions.spacingLG),
    verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD)
  ) {
    ButtonSeparator()

    // A disabled-NFC error replaces the scan button with an enable-NFC button, which is never
    // disabled. Skip appears there whenever skipping is allowed. In every other state, skip
    // appears only when an error is also present.
    when {
      // NFC is disabled on the device
      currentError is NfcError.NfcDisabled -> {
        PrimaryButton(
          text = stringResource(id = R.string.nfc_enable_nfc),
          onClick = onEnableNfc
        )

        if (allowSkip) {
          SecondaryButton(
            text = stringResource(id = R.string.nfc_skip),
            onClick = onSkip,
            enabled = !isSkipping,
            loading = isSkipping
          )
        }
      }

      else -> {
        // Precedence: while uploading, the status text wins; otherwise an error gives try-again;
        // otherwise the label is start scanning.
        val buttonTitle = when {
          isUploading -> resolveUploadStatus(uploadStatus)
          currentError != null -> stringResource(id = R.string.nfc_try_again)
          else -> stringResource(id = R.string.nfc_start_scanning)
        }

        // Loading shows while starting or uploading. Skipping disables the button without a
        // spinner, because its own secondary button shows the loading state instead.
        PrimaryButton(
          text = buttonTitle,
          onClick = onButtonTap,
          enabled = !isStarting && !isUploading && !isSkipping,
          loading = isStarting || isUploading
        )

        if (allowSkip && currentError != null) {
          SecondaryButton(
            text = stringResource(id = R.string.nfc_skip),
            onClick = onSkip,
            enabled = !isSkipping,
            loading = isSkipping
          )
        }
      }
    }

    PoweredByView()
  }
}

/**
 * Maps known status keys to localized strings. A null or unknown key gives the same text as
 * "upload_processing".
 */
@Composable
private fun resolveUploadStatus(status: String?): String {
  return when (status) {
    "nfc_upload_uploading" -> stringResource(id = R.string.nfc_upload_uploading)
    "nfc_upload_processing" -> stringResource(id = R.string.nfc_upload_processing)
    "upload_processing" -> stringResource(id = R.string.upload_processing)
    "nfc_upload_success" -> stringResource(id = R.string.nfc_upload_success)
    else -> stringResource(id = R.string.upload_processing)
  }
}
