/*
 * Renders the interstitial shown before each verification feature: a step header, a title, a
 * looping muted video, an explanatory note and a continue button. FeatureTransitionScreen turns
 * the session step into a feature-type string once per step value. It passes that string to the
 * title, video and explanation helpers, which each map it to localized text or a raw video
 * resource. Unknown types still render: the display name falls back to the capitalized type
 * string, and the video is left out.
 */
package me.didit.sdk.ui.screens

import android.net.Uri
import android.widget.VideoView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import me.didit.sdk.R
import me.didit.sdk.core.state.FeatureTrackingState
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.components.ButtonSeparator
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Screen shown before a feature starts: step progress header, title,
 * looping video preview, explanation and a continue button.
 *
 * @param featureStep The current [SessionCurrentStep]; its feature type
 *                    selects the texts and the video.
 * @param instanceNumber Number used for the ordinal in the title.
 * @param currentFeatureIndex 0-based index of the feature about to start.
 * @param totalFeatures Total step count for the progress header.
 * @param onClose Tap on the close button in the header. Default null.
 * @param onContinue User tapped the continue button.
 */
@Composable
fun FeatureTransitionScreen(
    featureStep: SessionCurrentStep,
    instanceNumber: Int,
    currentFeatureIndex: Int,
    totalFeatures: Int,
    onClose: (() -> Unit)? = null,
    onContinue: () -> Unit,
) {
    // remember is keyed on featureStep, so the type lookup reruns only when a different (unequal)
    // step is passed in.
    val featureType = remember(featureStep) { FeatureTrackingState.getFeatureType(featureStep) }
    // The ordinal comes from instanceNumber, not currentFeatureIndex; instanceNumber 2 picks the
    // localized ordinal resource, while 1 becomes "1st".
    val ordinalText = getOrdinalText(instanceNumber)

    ScreenContainer {
        // The header counts from 1, so currentFeatureIndex 0 with totalFeatures 3 shows step 1 of
        // 3.
        FeatureStepsHeader(
            currentStep = currentFeatureIndex + 1,
            totalSteps = totalFeatures,
            onClose = onClose,
        )

        // weight(1f) gives this column the height left by the header and the bottom section, so
        // long content scrolls here while the continue button stays in view.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(androidx.compose.foundation.rememberScrollState())
                .padding(horizontal = DiditDimensions.spacingLG)
                .padding(top = DiditDimensions.spacingMD),
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingLG),
        ) {
            // The call order here is the on-screen order, and spacedBy puts spacingLG between the
            // sections; a section that emits nothing gets no gap.
            TitleSection(ordinalText, featureType)
            TransitionVideoPreview(featureType = featureType)
            ExplanationSection(featureType)
        }

        BottomSection(onContinue = onContinue)
    }
}

@Composable
private fun TitleSection(ordinalText: String, featureType: String) {
    // Both texts format the same display name, and only the title also takes the ordinal.
    val displayName = getFeatureDisplayName(featureType)
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
    ) {
        Text(
            text = stringResource(R.string.feature_transition_title, ordinalText, displayName),
            style = DiditTypography.title,
            color = ThemeManager.primary,
        )
        Text(
            text = stringResource(R.string.feature_transition_description, displayName),
            style = DiditTypography.body,
            color = ThemeManager.secondary,
        )
    }
}

@Composable
private fun ExplanationSection(featureType: String) {
    val displayName = getFeatureDisplayName(featureType)
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top,
    ) {
        // The 2dp top padding sits inside the 16dp box, so the glyph is drawn lower and slightly
        // smaller within it, next to the caption's first line.
        Icon(
            imageVector = Icons.Outlined.Info,
            contentDescription = null,
            tint = ThemeManager.surface1,
            modifier = Modifier
                .size(16.dp)
                .padding(top = 2.dp),
        )
        Spacer(Modifier.width(DiditDimensions.spacingXS))
        Text(
            text = stringResource(R.string.feature_transition_explanation, displayName),
            style = DiditTypography.caption,
            color = ThemeManager.surface1,
        )
    }
}

@Composable
private fun BottomSection(onContinue: () -> Unit) {
    // Stacks, top to bottom, a separator, the data-protection notice, the continue button and the
    // powered-by line.
    Column(
        modifier = Modifier.fillMaxWidth().padding(DiditDimensions.spacingLG),
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ButtonSeparator()

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                painter = painterResource(R.drawable.security_safe),
                contentDescription = null,
                tint = ThemeManager.surface1,
                modifier = Modifier.size(16.dp),
            )
            Spacer(Modifier.width(DiditDimensions.spacingXS))
            Text(
                text = stringResource(R.string.document_info_protection),
                style = DiditTypography.caption,
                color = ThemeManager.surface1,
            )
        }

        // onContinue is passed straight through; this screen adds no handling of repeated taps.
        PrimaryButton(
            text = stringResource(R.string.feature_transition_continue),
            onClick = onContinue,
            modifier = Modifier.fillMaxWidth(),
        )
        PoweredByView()
    }
}

@Composable
private fun TransitionVideoPreview(featureType: String) {
    val ctx = LocalContext.current
    // The types liveness, face, ageEstimation and faceMatch share one clip. Any other type, such
    // as questionnaire, nfc, email or phone, maps to null, and the elvis return leaves the
    // composable without emitting a view.
    val videoRes: Int? = when (featureType) {
        "document" -> R.raw.doc_scan_animate
        "proofOfAddress" -> R.raw.poa_doc_scan
        "liveness",
        "face" -> R.raw.face_scan
        "ageEstimation" -> R.raw.face_scan
        "faceMatch" -> R.raw.face_scan
        else -> null
    } ?: return

    // Builds an android.resource URI from the package name and the numeric raw-resource id, and
    // remembers it per resource.
    val uri = remember(videoRes) {
        Uri.parse("android.resource://${ctx.packageName}/$videoRes")
    }

    // Only a factory is given, so the URI is set once when the VideoView is created. A later
    // recomposition that yields a different uri does not reach an existing view.
    AndroidView(
        factory = { context ->
            VideoView(context).apply {
                setVideoURI(uri)
                // Playback starts only once the media is prepared; it is then muted and set to
                // loop.
                setOnPreparedListener { mp ->
                    mp.setVolume(0f, 0f)
                    mp.isLooping = true
                    mp.start()
                }
                // Consume all touches on the preview.
                setOnTouchListener { _, _ -> true }
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(16f / 9f)
            .clip(androidx.compose.foundation.shape.RoundedCornerShape(DiditDimensions.radiusMedium)),
    )
    DisposableEffect(Unit) {
        onDispose { }
    }
}

/**
 * This is composable because it reads string resources. The types face, liveness and ageEstimation
 * share the face-verification label, and an unlisted type like "kyc" shows as "Kyc".
 */
@Composable
private fun getFeatureDisplayName(featureType: String): String = when (featureType) {
    "document" ->
        stringResource(R.string.feature_id_verification)
    "face",
    "liveness" ->
        stringResource(R.string.feature_face_verification)
    "proofOfAddress" ->
        stringResource(R.string.feature_proof_of_address)
    "ageEstimation" ->
        stringResource(R.string.feature_face_verification)
    "faceMatch" ->
        stringResource(R.string.feature_face_match)
    "questionnaire" ->
        stringResource(R.string.feature_questionnaire)
    "nfc" ->
        stringResource(R.string.feature_nfc)
    "email" ->
        stringResource(R.string.feature_email_verification)
    "phone" ->
        stringResource(R.string.feature_phone_verification)
    else -> featureType.replaceFirstChar { it.uppercase() }
}

/**
 * Values 2 to 5 use localized resources. Every other value gets an English suffix: 1 gives "1st",
 * 22 gives "22nd", 0 gives "0th", and -1 gives "-1th", because the negative remainder matches no
 * branch.
 */
@Composable
private fun getOrdinalText(index: Int): String = when (index) {
    2 -> stringResource(R.string.feature_transition_ordinal_2)
    3 -> stringResource(R.string.feature_transition_ordinal_3)
    4 -> stringResource(R.string.feature_transition_ordinal_4)
    5 -> stringResource(R.string.feature_transition_ordinal_5)
    else -> {
        val n = index
        val suffix = when {
            // The 11–13 test must come before the last-digit tests; otherwise 11, 12 and 113 would
            // read "11st", "12nd" and "113rd" instead of ending in "th".
            n % 100 in 11..13 -> "th"
            n % 10 == 1 -> "st"
            n % 10 == 2 -> "nd"
            n % 10 == 3 -> "rd"
            else -> "th"
        }
        "$n$suffix"
    }
}
