package me.didit.sdk.features.document.camera

import androidx.camera.view.PreviewView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.viewinterop.AndroidView

/**
 * Hosts the camera preview and runs the camera session of [cameraManager] while it is shown.
 * A new [refreshKey] stops the session and starts it again on the same view.
 */
@Composable
fun CameraPreview(
    cameraManager: CameraManager,
    modifier: Modifier = Modifier,
    refreshKey: Int = 0,
    onError: (Exception) -> Unit = {}
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val currentOnError by rememberUpdatedState(onError)
    val previewView = remember {
        PreviewView(context).apply {
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
            scaleType = PreviewView.ScaleType.FILL_CENTER
        }
    }

    DisposableEffect(cameraManager, lifecycleOwner, refreshKey) {
        cameraManager.setupAndStartSession(lifecycleOwner, previewView) { currentOnError(it) }
        onDispose { cameraManager.stopSession() }
    }

    AndroidView(factory = { previewView }, modifier = modifier)
}
