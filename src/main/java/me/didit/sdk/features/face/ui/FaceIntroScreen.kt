/*
 * Shows the face-check intro screen, which has a step header, a short-lived error banner, a muted
 * looping demo video, three tip rows and one button. When active liveness is on, pressing the
 * button checks the camera permission, asks for it if needed, and then calls
 * coordinator.startActiveLiveness. Otherwise it waits 300 ms and calls onContinue. A local
 * isLoading flag disables the button from the press until one of several things happens: an error
 * message arrives, the permission is denied, coordinator.isActiveLivenessInProgress reads false,
 * or coordinator.isWebViewReady reads true. Error text is copied from the coordinator's flow into
 * local state and then cleared there.
 */
package me.didit.sdk.features.face.ui

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.VideoView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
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
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import me.didit.sdk.R
import me.didit.sdk.features.face.FaceCoordinator
import me.didit.sdk.ui.components.ButtonSeparator
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * currentFeatureIndex is zero-based and the header shows it plus one, so index 0 of 3 features
 * reads as step 1 of 3. onClose is passed straight to the header and may be null.
 */
@Composable
fun FaceIntroScreen(
    coordinator: FaceCoordinator,
    currentFeatureIndex: Int,
    totalFeatures: Int,
    onClose: (() -> Unit)? = null,
    onContinue: () -> Unit
) {
    val context = LocalContext.current
    val errorToastMessage by coordinator.errorToastMessage.collectAsState()
    val scope = rememberCoroutineScope()

    // Error toast state
    var showErrorToast by remember { mutableStateOf(false) }
    var toastText by remember { mutableStateOf("") }

    // Loading state
    var isLoading by remember { mutableStateOf(false) }

    // Camera permission state
    var hasCameraPermission by remember {
        // The permission is read once, at first composition. Because the remember has no keys, it
        // is not read again while the screen stays composed, and after that only the launcher
        // result changes it.
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    // This flag is set only by a denied request and cleared by a grant or by a press that already
    // has the permission. It switches the button label to "try again", but only in active liveness
    // mode.
    var permissionDenied by remember { mutableStateOf(false) }

    // Permission request result message
    val permissionDeniedMessage = stringResource(R.string.face_camera_permission_denied)

    // Camera permission launcher
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        hasCameraPermission = isGranted
        // On a grant in active liveness mode, this starts liveness at once, so the user doesn't
        // have to press again. On a denial, it clears loading so the button works again, and
        // passes the localized message to the coordinator.
        if (isGranted && coordinator.isActiveLiveness) {
            permissionDenied = false
            coordinator.startActiveLiveness()
        } else if (!isGranted) {
            isLoading = false
            permissionDenied = true
            coordinator.setPermissionDeniedError(permissionDeniedMessage)
        }
    }

    // Watch for error toast messages
    LaunchedEffect(errorToastMessage) {
        // Consumes the message right after copying it, so a later identical message still reaches
        // the StateFlow as a change. Consuming it restarts this effect, so the toast runs in the
        // screen's scope.
        errorToastMessage?.let { errorMessage ->
            toastText = errorMessage
            coordinator.clearErrorToast()

            // Reset loading state on error
            isLoading = false

            // Show toast briefly
            scope.launch {
                // The banner appears 100 ms after the message is taken and stays for 2800 ms, so
                // it is gone about 2.9 s after the message arrived.
                delay(100)
                showErrorToast = true
                delay(2800)
                showErrorToast = false
            }
        }
    }

    // Reset loading when returning from active liveness
    val isActiveLivenessInProgress by coordinator.isActiveLivenessInProgress.collectAsState()
    // The effect is keyed on the collected value but checks the flow's current value. It also runs
    // at first composition, so a false value then clears loading too, which is harmless because
    // loading starts as false.
    LaunchedEffect(isActiveLivenessInProgress) {
        if (!coordinator.isActiveLivenessInProgress.value) {
            isLoading = false
        }
    }

    // Reset loading when WebView completes setup
    val isReady by coordinator.isWebViewReady.collectAsState()
    // Loading is cleared only when this reads true, and never when it reads false. If the web view
    // is already ready when the screen first composes, the effect clears the flag straight away.
    LaunchedEffect(isReady) {
        if (coordinator.isWebViewReady.value) {
            isLoading = false
        }
    }

    // The header stays outside the scrolling column, so the step count stays in view while the
    // content scrolls.
    ScreenContainer {
        FeatureStepsHeader(
            currentStep = currentFeatureIndex + 1,
            totalSteps = totalFeatures,
            onClose = onClose
        )

        // Error toast with animation
        AnimatedVisibility(
            visible = showErrorToast,
            enter = slideInVertically(initialOffsetY = { -it }) + fadeIn(),
            exit = slideOutVertically(targetOffsetY = { -it }) + fadeOut()
        ) {
            // The banner slides in from above by its own height (offset -it) and leaves the same
            // way. It takes space in the layout while shown, so it pushes the content below it
            // down.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = DiditDimensions.spacingLG)
                    .padding(top = DiditDimensions.spacingSM)
                    .background(Color.Red.copy(alpha = 0.9f), RoundedCornerShape(DiditDimensions.radiusMedium))
                    .padding(DiditDimensions.spacingMD),
                horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = Icons.Filled.Warning,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = Color.White
                )
                Text(
                    text = toastText,
                    color = Color.White,
                    style = DiditTypography.body
                )
            }
        }

        // With weight(1f), the scrolling content takes the container's leftover space, which keeps
        // the button block below it at the container's end.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(DiditDimensions.spacingLG),
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingXL)
        ) {
            TitleSection()
            VideoPreviewSection()
            RecommendationsSection()
        }

        Column(
            modifier = Modifier.padding(DiditDimensions.spacingLG),
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD)
        ) {
            ButtonSeparator()

            // For example, after a denial with isActiveLiveness true, the label is "try again".
            // With isActiveLiveness false it stays "continue", even if permissionDenied is set.
            val buttonText = if (permissionDenied && coordinator.isActiveLiveness) {
                stringResource(R.string.common_try_again)
            } else {
                stringResource(R.string.face_intro_continue)
            }

            // The isLoading check inside onClick repeats the enabled flag. It catches taps that
            // arrive before recomposition has turned the button off.
            PrimaryButton(
                text = buttonText,
                enabled = !isLoading,
                loading = isLoading,
                onClick = {
                    if (!isLoading) {
                        isLoading = true

                        if (coordinator.isActiveLiveness) {
                            // Check camera permission before starting Active Liveness
                            if (hasCameraPermission) {
                                permissionDenied = false
                                coordinator.startActiveLiveness()
                            } else {
                                // The launcher callback handles both outcomes: a grant starts
                                // liveness, and a denial resets loading and reports the error.
                                permissionLauncher.launch(Manifest.permission.CAMERA)
                            }
                        } else {
                            // On this path isLoading stays true until the screen is left or a
                            // coordinator signal clears it. That stops a second press within the
                            // 300 ms wait from calling onContinue twice.
                            scope.launch {
                                delay(300)
                                onContinue()
                            }
                        }
                    }
                }
            )

            PoweredByView()
        }
    }
}

@Composable
private fun TitleSection() {
    Column(
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM)
    ) {
        Text(
            text = stringResource(R.string.face_intro_title),
            modifier = Modifier.fillMaxWidth(),
            color = ThemeManager.primary,
            style = DiditTypography.title
        )
        Text(
            text = stringResource(R.string.face_intro_description),
            modifier = Modifier.fillMaxWidth(),
            color = ThemeManager.secondary,
            style = DiditTypography.body
        )
    }
}

@Composable
private fun VideoPreviewSection() {
    val context = LocalContext.current
    // The URI is built from the app's package name and the raw resource id. It is kept with
    // remember, so recomposition doesn't parse it again, and the view factory uses it only once.
    val videoUri = remember {
        // Video bundled in the SDK as raw resource
        Uri.parse("android.resource://${context.packageName}/${R.raw.face_scan}")
    }

    AndroidView(
        factory = { ctx ->
            VideoView(ctx).apply {
                setVideoURI(videoUri)
                // Playback starts only after the media player has prepared the file. Volume is set
                // to zero on both channels and looping is turned on, so the clip repeats with no
                // sound.
                setOnPreparedListener { mp ->
                    mp.setVolume(0f, 0f) // Muted
                    mp.isLooping = true
                    mp.start()
                }
                // Disable touch (no controls)
                setOnTouchListener { _, _ -> true }
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(16f / 9f)
            .clip(RoundedCornerShape(DiditDimensions.radiusMedium))
    )

    DisposableEffect(Unit) {
        onDispose {
        }
    }
}

@Composable
private fun RecommendationsSection() {
    Column(
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM)
    ) {
        // The three tips appear in a fixed order, each with its own icon and string resource.
        RecommendationRow(
            iconResId = R.drawable.ic_sun_max,
            text = stringResource(R.string.face_intro_recommendation1)
        )
        RecommendationRow(
            iconResId = R.drawable.ic_eye,
            text = stringResource(R.string.face_intro_recommendation2)
        )
        RecommendationRow(
            iconResId = R.drawable.ic_nosign,
            text = stringResource(R.string.face_intro_recommendation3)
        )
    }
}

/**
 * The icon sits in a fixed 24 dp box, so every row lines up the same way whatever each drawable's
 * own size. Both icon and text use ThemeManager.surface1.
 */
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
        // The caption style is copied with a tighter letter spacing of -0.48 sp and a 19.5 sp line
        // height. The rest of the shared smallCaption style is left as it is.
        Text(
            text = text,
            color = ThemeManager.surface1,
            style = DiditTypography.smallCaption.copy(
                letterSpacing = (-0.48).sp,
                lineHeight = 19.5.sp
            )
        )
    }
}
