/*
 * Renders the face step by switching on the coordinator's current screen and stacking overlays in
 * one full-size Box. The two coordinator flows are collected as state, so a change of screen or of
 * the liveness flag recomposes the view. The liveness web view is drawn over the screen only while
 * liveness is in progress and camera permission is held, and its callbacks send readiness,
 * completion and errors back to the coordinator. The captured sheet comes last and draws above
 * everything.
 */
package me.didit.sdk.features.face.ui

import android.Manifest
import android.content.pm.PackageManager

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

import androidx.core.content.ContextCompat

import me.didit.sdk.features.face.FaceCoordinator
import me.didit.sdk.features.face.FaceScreen
import me.didit.sdk.features.face.webview.ActiveLivenessWebView
import me.didit.sdk.ui.components.FaceCapturedSheet

@Composable
fun FaceStepView(
    coordinator: FaceCoordinator,
    currentFeatureIndex: Int,
    totalFeatures: Int,
    onClose: (() -> Unit)? = null,
    /** Shows the face-captured sheet when true. */
    isBackendProcessing: Boolean = false
) {
    val context = LocalContext.current
    val currentScreen by coordinator.currentScreen.collectAsState()
    val isActiveLivenessInProgress by coordinator.isActiveLivenessInProgress.collectAsState()
    // The permission is read directly on each composition and is not observed, so a new grant
    // shows only when something else causes a recomposition.
    val hasCameraPermission =
        ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    // Later children of the Box draw on top, so the order below sets the overlay stacking.
    Box(modifier = Modifier.fillMaxSize()) {
        when (currentScreen) {
            FaceScreen.INTRO -> {
                FaceIntroScreen(
                    coordinator = coordinator,
                    currentFeatureIndex = currentFeatureIndex,
                    totalFeatures = totalFeatures,
                    onClose = onClose,
                    onContinue = { coordinator.proceedFromIntro() }
                )
            }
            FaceScreen.CAPTURE -> {
                PassiveFaceCaptureScreen(
                    coordinator = coordinator,
                    currentFeatureIndex = currentFeatureIndex,
                    totalFeatures = totalFeatures
                )
            }
            else -> { /* Nothing to show */ }
        }

        if (isActiveLivenessInProgress && hasCameraPermission) {
            ActiveLivenessWebView(
                url = coordinator.buildActiveLivenessURL() ?: "",
                onReady = { coordinator.onWebViewReady() },
                onComplete = { coordinator.handleActiveLivenessComplete() },
                onError = { code, message -> coordinator.handleActiveLivenessError(code, message) }
            )
        }

        if (isBackendProcessing) {
            FaceCapturedSheet()
        }
    }
}
