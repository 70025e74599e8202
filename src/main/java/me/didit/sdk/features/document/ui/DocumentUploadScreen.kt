/*
 * Lets the user choose a file for one document side, checks and prepares it, and hands it to the
 * upload manager. A picked URI is read whole and size-checked, then routed. PDFs go to selectPdf,
 * where an encrypted one waits behind a password dialog, and anything else is decoded and passed
 * to selectImage, which validates it and re-encodes it. The chosen file lives in remembered states
 * shared by the card, the buttons, and the submit and clear actions. Two effects watch the
 * manager: one passes finished states on to the caller, the other reopens the password dialog when
 * the server asks for a password.
 */
package me.didit.sdk.features.document.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import kotlinx.coroutines.launch
import me.didit.sdk.R
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.document.camera.ImageProcessor
import me.didit.sdk.features.document.components.DocumentUploadCard
import me.didit.sdk.features.document.components.FileTypeCategory
import me.didit.sdk.features.document.components.UploadInlineStatusView
import me.didit.sdk.features.document.upload.DocumentUploadManager
import me.didit.sdk.features.document.upload.UploadStatusState
import me.didit.sdk.features.sandbox.SandboxSampleLoader
import me.didit.sdk.features.sandbox.ui.SandboxDocumentSampleStrip
import me.didit.sdk.models.Country
import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.components.ButtonSeparator
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.components.SdkAlertDialog
import me.didit.sdk.ui.components.SecondaryButton
import me.didit.sdk.ui.theme.DiditColors
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Upload screen for one side of the document: the user picks a photo or a file (images, PDF,
 * also password-protected PDFs), confirms it, and the upload manager sends it.
 */
@Composable
internal fun DocumentUploadScreen(
    side: DocumentUploadSide,
    country: Country?,
    documentType: DocumentType?,
    uploadManager: DocumentUploadManager,
    currentFeatureIndex: Int,
    totalFeatures: Int,
    showBackButton: Boolean,
    showScanInsteadButton: Boolean,
    onClose: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    onSelectDocument: (DocumentType, String?) -> Unit,
    onBack: () -> Unit,
    onScanInstead: () -> Unit,
    onComplete: (NextStepResponse) -> Unit,
    onRequestResult: (SessionCurrentStep) -> Unit,
    onContinueAfterUpload: () -> Unit
) {
    // The context is used to read picked URIs, look up error strings and load sandbox samples.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val uploadStatus by uploadManager.uploadStatus.collectAsState()
    // Raised by the manager when the server needs a password for the PDF, or rejects the one that
    // was sent.
    val needsPassword by uploadManager.needsPassword.collectAsState()

    // selectedImage holds the preview Bitmap, or null for PDFs and undecodable TIFFs.
    // selectedImageData holds the bytes that will actually be sent.
    val selectedImage = remember { mutableStateOf<Any?>(null) }
    val selectedImageData = remember { mutableStateOf<ByteArray?>(null) }
    val selectedMimeType = remember { mutableStateOf<String?>(null) }
    val selectedFileType = remember { mutableStateOf<FileTypeCategory?>(null) }
    val showPickerDialog = remember { mutableStateOf(false) }
    val showValidationError = remember { mutableStateOf(false) }
    val validationErrorMessage = remember { mutableStateOf("") }
    // Bytes of an encrypted PDF, held between picking it and unlocking it; until then the visible
    // selection is unchanged.
    val pendingPdfData = remember { mutableStateOf<ByteArray?>(null) }
    val pendingPdfPassword = remember { mutableStateOf<String?>(null) }
    // Marks a prompt raised by the server rather than by local detection; only together with
    // isWrongPassword does it switch the dialog text to "incorrect".
    val isApiPasswordError = remember { mutableStateOf(false) }
    val isWrongPassword = remember { mutableStateOf(false) }
    // Cleared each time the dialog opens, so an old password is never pre-filled.
    val passwordFieldValue = remember { mutableStateOf("") }
    val showPdfPasswordModal = remember { mutableStateOf(false) }

    // Every failure in picking or checking ends here, and the callers return right after, so the
    // current selection stays as it was.
    fun showError(message: String) {
        validationErrorMessage.value = message
        showValidationError.value = true
    }

    // Images are re-encoded as JPEG, except TIFF, which is sent as picked; the bitmap is kept for
    // the preview. A TIFF the platform cannot decode has no bitmap and is sent without a preview.
    fun selectImage(bitmap: Bitmap?, data: ByteArray, mimeType: String?) {
        // Only a decoded bitmap can be measured, so an undecodable TIFF skips the dimension check.
        if (bitmap != null && !ImageProcessor.isImageDimensionsValid(bitmap)) {
            showError(context.getString(R.string.upload_error_image_too_small))
            return
        }
        val isTiff = mimeType == "image/tiff"
        // For example, a picked PNG is decoded and compressed again, so it is sent as image/jpeg
        // with IMAGE category, while a TIFF keeps its original bytes and its own MIME type.
        val bytes = if (isTiff) data else bitmap?.let { ImageProcessor.compressForFileUpload(it) }
        // Null when compression produced nothing, or when a non-TIFF arrived without a bitmap.
        if (bytes == null) {
            showError(context.getString(R.string.upload_error_processing_image))
            return
        }
        // The manager is reset before the new selection is stored, so a previous status or error
        // does not stay on screen with it.
        uploadManager.reset()
        selectedImage.value = bitmap
        selectedImageData.value = bytes
        selectedMimeType.value = if (isTiff) mimeType else "image/jpeg"
        selectedFileType.value = if (isTiff) FileTypeCategory.TIFF else FileTypeCategory.IMAGE
    }

    fun selectPdf(uri: Uri, data: ByteArray) {
        uploadManager.reset()
        // The check opens the file again through the URI; the bytes already read are not used for
        // it.
        if (isPdfEncrypted(context, uri)) {
            // The bytes become the selection only once a password is entered.
            pendingPdfData.value = data
            isApiPasswordError.value = false
            passwordFieldValue.value = ""
            showPdfPasswordModal.value = true
        } else {
            // A plain PDF has no preview bitmap, so the card and hasSelection rely on its PDF
            // category.
            selectedImage.value = null
            selectedImageData.value = data
            selectedMimeType.value = "application/pdf"
            selectedFileType.value = FileTypeCategory.PDF
        }
    }

    fun readPicked(uri: Uri) {
        try {
            // The MIME type comes from the content provider and may be null. Anything that is not
            // exactly application/pdf goes down the image path.
            val mimeType = context.contentResolver.getType(uri)
            // The whole file is read into memory. A null stream ends the pick silently, without an
            // error dialog.
            val data = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return
            if (!ImageProcessor.isFileSizeValid(data)) {
                // The limit is shown in whole megabytes by integer division, so 10,485,760 bytes
                // reads as 10 and 15,000,000 as 14.
                showError(context.getString(R.string.upload_error_file_too_large_with_size, ImageProcessor.MAX_FILE_SIZE_BYTES / (1024 * 1024)))
                return
            }
            if (mimeType == "application/pdf") {
                selectPdf(uri, data)
            } else {
                // BitmapFactory returns null for data it cannot decode; a TIFF is still let
                // through so its original bytes can be sent.
                val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size)
                if (bitmap == null && mimeType != "image/tiff") {
                    showError(context.getString(R.string.upload_error_processing_image))
                } else {
                    selectImage(bitmap, data, mimeType)
                }
            }
        } catch (e: Exception) {
            // Any exception while reading or decoding is logged at verbose level and reported as a
            // processing error.
            SdkLogger.v("DocumentUploadScreen", "Picker error: ${e.message}")
            showError(context.getString(R.string.upload_error_processing_image))
        }
    }

    // GetContent serves the photo library and OpenDocument serves files. Both give null when the
    // user backs out, and that case is ignored.
    val photoPickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        uri?.let { readPicked(it) }
    }
    val documentPickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        uri?.let { readPicked(it) }
    }

    // Keyed on the status, so it reruns on each change. The manager is reset before each callback
    // so it is idle when the caller moves on; loading and error states are left to the inline view
    // and the buttons.
    LaunchedEffect(uploadStatus) {
        when (val status = uploadStatus) {
            is UploadStatusState.Success -> {
                uploadManager.reset()
                onComplete(status.response)
            }
            is UploadStatusState.Advanced -> {
                uploadManager.reset()
                onRequestResult(status.nextStep)
            }
            is UploadStatusState.NeedBack -> {
                uploadManager.reset()
                onContinueAfterUpload()
            }
            else -> {}
        }
    }

    // The server asked for a password (or rejected one): the next unlock resends the PDF.
    LaunchedEffect(needsPassword) {
        if (needsPassword) {
            isApiPasswordError.value = true
            // The incorrect-password flag is read before resetPasswordState is called on the
            // manager. The effect acts only when needsPassword is true.
            isWrongPassword.value = uploadManager.isIncorrectPassword.value
            passwordFieldValue.value = ""
            showPdfPasswordModal.value = true
            uploadManager.resetPasswordState()
        }
    }

    // One clear action, built from the same selection and password states, is given to the card's
    // remove control.
    val clearFromCard = ClearSelectionFromCardAction(uploadManager, selectedImage, selectedImageData, selectedMimeType, selectedFileType, pendingPdfPassword)
    // There is a selection when a preview bitmap exists or the category shows an icon; this value
    // decides which buttons appear below.
    val hasSelection = selectedImage.value != null || selectedFileType.value?.shouldShowIcon == true

    ScreenContainer(modifier = modifier) {
        FeatureStepsHeader(
            currentStep = currentFeatureIndex,
            totalSteps = totalFeatures,
            onBack = if (showBackButton) onBack else null,
            onClose = onClose
        )

        // Weight 1 and vertical scroll let the card and sample strip take the leftover height and
        // scroll when they do not fit.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(DiditDimensions.spacingLG)
        ) {
            Text(
                text = stringResource(side.getTitleResId()),
                style = DiditTypography.title,
                color = ThemeManager.primary
            )

            Spacer(Modifier.height(DiditDimensions.spacingXL))

            // The card gets the preview only when selectedImage is a Bitmap, and the category only
            // when that category shows an icon.
            DocumentUploadCard(
                title = stringResource(side.getTitleResId()),
                subtitle = stringResource(R.string.document_choose_from_device),
                bitmap = selectedImage.value as? Bitmap,
                category = selectedFileType.value?.takeIf { it.shouldShowIcon },
                loading = uploadStatus.isLoading,
                onClick = ShowPickerAction(showPickerDialog),
                onRemove = clearFromCard
            )

            Spacer(Modifier.height(DiditDimensions.spacingLG))

            // For the back side, a sample's back image is used when it has one, otherwise its
            // front image. A sample whose bytes fail to load does nothing.
            SandboxDocumentSampleStrip(
                selectedCountryCode = country?.code,
                selectedDocumentType = documentType,
                isBackSide = side == DocumentUploadSide.BACK,
                enabled = !uploadStatus.isLoading,
                onSampleSelected = { sample ->
                    val isBack = side == DocumentUploadSide.BACK
                    val resId = if (isBack && sample.backRes != null) sample.backRes else sample.frontRes
                    val data = SandboxSampleLoader.loadJpegBytes(context, resId)
                    if (data != null) {
                        // The caller learns the sample's type and country first. The manager is
                        // then reset and the bytes are uploaded at once, bypassing the selection
                        // and the confirm button.
                        onSelectDocument(sample.documentType, sample.country)
                        uploadManager.reset()
                        scope.launch { uploadSampleDocument(uploadManager, data, sample, isBack) }
                    }
                }
            )

            Spacer(Modifier.height(DiditDimensions.spacingLG))

            UploadInlineStatusView(
                uploadStatus = uploadStatus,
                processingText = stringResource(R.string.upload_processing)
            )
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(DiditDimensions.spacingLG),
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            ButtonSeparator()

            // Branch order matters: while loading no button shows; an error shows only a retry
            // that clears the selection. Otherwise a selection gets cancel and confirm, and the
            // fallback offers the picker plus an optional scan button.
            when {
                uploadStatus.isLoading -> {}
                uploadStatus.isError -> PrimaryButton(
                    text = stringResource(R.string.common_try_again),
                    onClick = ClearSelectionFromDialogAction(uploadManager, selectedImage, selectedImageData, selectedMimeType, selectedFileType, pendingPdfPassword)
                )
                hasSelection -> Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD)
                ) {
                    SecondaryButton(
                        text = stringResource(R.string.common_cancel),
                        onClick = ClearSelectionAction(uploadManager, selectedImage, selectedImageData, selectedMimeType, selectedFileType, pendingPdfPassword),
                        modifier = Modifier.weight(1f)
                    )
                    PrimaryButton(
                        text = stringResource(R.string.document_confirm),
                        onClick = SubmitDocumentAction(documentType, country, side, scope, selectedImageData, selectedMimeType, pendingPdfPassword, uploadManager),
                        modifier = Modifier.weight(1f)
                    )
                }
                else -> {
                    PrimaryButton(
                        text = stringResource(R.string.document_choose_from_device),
                        onClick = ShowPickerAction(showPickerDialog)
                    )
                    if (showScanInsteadButton) {
                        SecondaryButton(
                            text = stringResource(side.getTakePhotoResId()),
                            onClick = onScanInstead
                        )
                    }
                }
            }

            PoweredByView()
        }
    }

    // The library choice sits in the confirm slot and file browsing in the dismiss slot; both
    // actions are also given the dialog's flag.
    if (showPickerDialog.value) {
        SdkAlertDialog(
            title = { Text(stringResource(R.string.document_upload_from)) },
            onDismiss = { showPickerDialog.value = false },
            confirmButton = {
                TextButton(onClick = LaunchImagePickerAction(photoPickerLauncher, showPickerDialog)) {
                    Text(stringResource(R.string.document_photo_library))
                }
            },
            dismissButton = {
                TextButton(onClick = LaunchDocumentPickerAction(documentPickerLauncher, showPickerDialog)) {
                    Text(stringResource(R.string.document_browse_files))
                }
            }
        )
    }

    if (showValidationError.value) {
        // Dismissing and tapping OK share one action, which is given only the flag.
        val dismiss = ResetValidationErrorAction(showValidationError)
        SdkAlertDialog(
            title = { Text(stringResource(R.string.error_title)) },
            text = { Text(validationErrorMessage.value) },
            onDismiss = dismiss,
            confirmButton = {
                TextButton(onClick = dismiss) { Text(stringResource(R.string.common_ok)) }
            }
        )
    }

    if (showPdfPasswordModal.value) {
        // Cancel and outside-dismiss share one action built from the pending-PDF states, the error
        // flag and the field.
        val cancel = ClearPasswordStateAction(showPdfPasswordModal, pendingPdfData, pendingPdfPassword, isApiPasswordError, passwordFieldValue)
        SdkAlertDialog(
            title = { Text(stringResource(R.string.pdf_password_title)) },
            onDismiss = cancel,
            confirmButton = {
                TextButton(
                    enabled = passwordFieldValue.value.isNotEmpty(),
                    onClick = PasswordSubmitAction(
                        scope, passwordFieldValue, isApiPasswordError, showPdfPasswordModal, uploadManager, pendingPdfData,
                        selectedImage, selectedImageData, selectedMimeType, selectedFileType, pendingPdfPassword
                    )
                ) {
                    Text(stringResource(R.string.pdf_unlock))
                }
            },
            dismissButton = {
                TextButton(onClick = cancel) { Text(stringResource(R.string.common_cancel)) }
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM)) {
                    // "Incorrect" only after the server rejected a password, not on the first prompt.
                    val showIncorrect = isApiPasswordError.value && isWrongPassword.value
                    Text(
                        text = stringResource(if (showIncorrect) R.string.pdf_password_incorrect else R.string.pdf_password_subtitle),
                        style = DiditTypography.body,
                        color = if (showIncorrect) DiditColors.error else ThemeManager.secondary
                    )
                    // The field is masked and single-line, and each edit goes through its own
                    // change action.
                    OutlinedTextField(
                        value = passwordFieldValue.value,
                        onValueChange = PasswordFieldChangeAction(passwordFieldValue),
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text(stringResource(R.string.pdf_password_placeholder)) },
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true
                    )
                }
            }
        )
    }
}

/** PdfRenderer throws SecurityException for a password-protected PDF; any other failure is "not encrypted". */
private fun isPdfEncrypted(context: android.content.Context, uri: Uri): Boolean = try {
    // The descriptor is opened again from the URI. A null descriptor skips the test and counts as
    // not encrypted.
    val fd = context.contentResolver.openFileDescriptor(uri, "r")
    // Building the renderer is the test itself: it is closed at once, and use closes the
    // descriptor.
    fd?.use { PdfRenderer(it).close() }
    false
} catch (e: SecurityException) {
    true
} catch (e: Exception) {
    false
}
