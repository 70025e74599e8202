/*
 * Shows one captured document side for review and, on confirm, uploads it through the shared
 * upload manager. The manager's upload status is read as Compose state: while it reports loading,
 * both buttons are disabled and the confirm button shows its loading state. The upload runs in a
 * coroutine tied to this composition. It sends the raw capture image, the type and country code,
 * the camera-scan method, a back-side flag, and the capture's front-camera image and video
 * segments. Outcomes are shown by the status sheet drawn over the screen, and each of its four
 * handlers hands control back to the caller.
 */
package me.didit.sdk.features.document.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.launch
import me.didit.sdk.R
import me.didit.sdk.features.document.CapturedDocument
import me.didit.sdk.features.document.components.DocumentUploadStatusSheet
import me.didit.sdk.features.document.upload.DocumentUploadManager
import me.didit.sdk.models.Country
import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.ImageCaptureMethod
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.components.SecondaryButton
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Review of a captured side before it is sent: the user retakes it or confirms it, and the
 * confirmed capture is uploaded as a camera scan with its video segments and front-camera image.
 */
@Composable
internal fun DocumentQualityCheckScreen(
    side: DocumentCaptureSide,
    capturedDocument: CapturedDocument,
    country: Country?,
    documentType: DocumentType?,
    uploadManager: DocumentUploadManager,
    currentFeatureIndex: Int,
    totalFeatures: Int,
    onClose: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    onRetryCapture: () -> Unit,
    onComplete: (NextStepResponse) -> Unit,
    onRequestResult: (SessionCurrentStep) -> Unit,
    onAccept: () -> Unit
) {
    // Uploads are launched in this composition's scope, so leaving the screen cancels an upload
    // that is still running.
    val scope = rememberCoroutineScope()
    // Collected as state, so each status change recomposes the buttons and the status sheet from
    // the same value.
    val uploadStatus by uploadManager.uploadStatus.collectAsState()
    val countryCode = country?.code
    // Without a type or a country there is nothing to upload against, so only a retake is offered.
    val canUpload = documentType != null && countryCode != null

    // The Box stacks its children, so the status sheet, declared after the screen content, is
    // drawn on top of it and fills the whole area.
    Box(modifier = modifier) {
        ScreenContainer {
            FeatureStepsHeader(
                currentStep = currentFeatureIndex,
                totalSteps = totalFeatures,
                onClose = onClose
            )

            // Weight 1 gives the preview column all the height that the header and the button
            // column leave over.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(DiditDimensions.spacingLG),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = stringResource(side.titleResId),
                    style = DiditTypography.title,
                    color = ThemeManager.primary
                )
                Spacer(Modifier.height(DiditDimensions.spacingSM))
                Text(
                    text = stringResource(side.instructionResId),
                    style = DiditTypography.body,
                    color = ThemeManager.secondary
                )
                Spacer(Modifier.height(DiditDimensions.spacingXL))
                // The preview prefers the display image and falls back to the raw image when there
                // is none, but only the raw image is uploaded.
                Image(
                    bitmap = (capturedDocument.displayImage ?: capturedDocument.image).asImageBitmap(),
                    contentDescription = null,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(ThemeManager.radiusPanel))
                )
            }

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(DiditDimensions.spacingLG),
                verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD)
                ) {
                    // A retake stays possible after a failed upload, but not while one is in
                    // flight.
                    SecondaryButton(
                        text = stringResource(R.string.common_try_again),
                        onClick = onRetryCapture,
                        enabled = !uploadStatus.isLoading,
                        modifier = Modifier.weight(1f)
                    )
                    // Enabled only when canUpload holds and nothing is loading. The click repeats
                    // the null checks so that the compiler can treat the type and the code as
                    // non-null inside the coroutine.
                    PrimaryButton(
                        text = stringResource(R.string.document_confirm),
                        onClick = {
                            if (documentType != null && countryCode != null) {
                                scope.launch {
                                    // The back-side flag is true only for
                                    // DocumentCaptureSide.BACK, and every other side is sent as
                                    // not back.
                                    uploadManager.uploadDocument(
                                        capturedDocument.image,
                                        documentType,
                                        countryCode,
                                        ImageCaptureMethod.CAMERA_SCAN,
                                        side == DocumentCaptureSide.BACK,
                                        capturedDocument.frontCameraImage,
                                        capturedDocument.videoSegments
                                    )
                                }
                            }
                        },
                        enabled = canUpload && !uploadStatus.isLoading,
                        loading = uploadStatus.isLoading,
                        modifier = Modifier.weight(1f)
                    )
                }
                // Stays below the buttons in the fixed bottom column, outside the weighted preview
                // area.
                PoweredByView()
            }
        }

        // Each handler returns the manager to idle before leaving, as the capture screen does.
        DocumentUploadStatusSheet(
            uploadStatus,
            side.statusSheetSide,
            {
                uploadManager.reset()
                // A retry from the sheet goes to the same retake callback as the secondary button.
                onRetryCapture()
            },
            {
                uploadManager.reset()
                // Accepting from the sheet uses its own callback, separate from completing with a
                // response.
                onAccept()
            },
            { response ->
                uploadManager.reset()
                // A finished upload passes its response on, while the next handler gets the
                // session step that the upload moved to instead.
                onComplete(response)
            },
            { nextStep ->
                uploadManager.reset()
                onRequestResult(nextStep)
            },
            Modifier.fillMaxSize()
        )
    }
}
