/*
 * Lets the user pick a proof-of-address file, checks it, hands it to the coordinator's upload
 * manager, and completes the coordinator once an upload finishes. Two pickers write into one set
 * of remembered selection states. The photo picker turns every image into compressed JPEG bytes,
 * while the document picker keeps PDF and TIFF bytes as read and compresses other images. A
 * password-protected PDF is held back until a password is typed, and the same dialog reopens when
 * the manager reports that the server needs one, then calls retryWithPassword. The manager's
 * upload status picks the buttons shown and, through a LaunchedEffect, triggers the hand-off to
 * coordinator.complete.
 */
package me.didit.sdk.features.poa.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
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
import androidx.compose.runtime.setValue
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
import me.didit.sdk.features.document.components.SelectedCountryBadge
import me.didit.sdk.features.document.components.SelectedPoaDocumentBadge
import me.didit.sdk.features.document.components.UploadInlineStatusView
import me.didit.sdk.features.document.upload.UploadStatusState
import me.didit.sdk.features.poa.PoaCoordinator
import me.didit.sdk.features.poa.PoaUploadManager
import me.didit.sdk.features.sandbox.SandboxSampleLoader
import me.didit.sdk.features.sandbox.ui.SandboxSingleSampleStrip
import me.didit.sdk.models.Country
import me.didit.sdk.models.session.POADocumentType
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
 * Proof of Address Upload Screen — native Compose.
 */
@Composable
fun PoaUploadScreen(
    coordinator: PoaCoordinator,
    currentStep: Int,
    totalSteps: Int,
    onClose: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // The context is used both for string lookups in the error paths and for the content resolver
    // that reads picked files.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val uploadManager = coordinator.uploadManager

    // These collected states recompose the screen whenever the manager or coordinator publishes a
    // new value, so the buttons and badges follow the flows without manual refresh.
    val uploadStatus by uploadManager.uploadStatus.collectAsState()
    // The State object is kept alongside its delegated value because UploadDocumentAction is given
    // the holders themselves rather than snapshots of their values.
    val selectedDocumentTypeState = coordinator.selectedDocumentType.collectAsState()
    val selectedDocumentType by selectedDocumentTypeState
    val selectedCountryCodeState = coordinator.selectedCountryCode.collectAsState()
    val selectedCountryCode by selectedCountryCodeState
    // The lookup reruns only when the country code changes, and a null code gives no country, so
    // no country badge is drawn.
    val selectedCountry = remember(selectedCountryCode) { selectedCountryCode?.let { Country.from(it) } }

    var selectedImage by remember { mutableStateOf<Bitmap?>(null) }
    // selectedImageData holds the exact bytes to upload: compressed JPEG for photos, or raw PDF or
    // TIFF bytes, while selectedImage is only the preview bitmap.
    val selectedImageDataState = remember { mutableStateOf<ByteArray?>(null) }
    var selectedImageData by selectedImageDataState
    val selectedMimeTypeState = remember { mutableStateOf<String?>(null) }
    var selectedMimeType by selectedMimeTypeState
    var selectedFileType by remember { mutableStateOf<FileTypeCategory?>(null) }
    var showPickerDialog by remember { mutableStateOf(false) }
    var showValidationError by remember { mutableStateOf(false) }
    var validationErrorMessage by remember { mutableStateOf("") }

    // PDF password state
    var pendingPdfData by remember { mutableStateOf<ByteArray?>(null) }
    // The password chosen for a locally detected encrypted PDF lives here so that the confirm
    // action, which receives this holder, can send it with the file.
    val pendingPdfPasswordState = remember { mutableStateOf<String?>(null) }
    var pendingPdfPassword by pendingPdfPasswordState
    var isApiPasswordError by remember { mutableStateOf(false) }
    // Kept from the server's answer, which the manager's password state is reset after.
    var isWrongPassword by remember { mutableStateOf(false) }
    // The typed text is cleared each time the dialog opens, so an earlier attempt never stays in
    // the field.
    var passwordFieldValue by remember { mutableStateOf("") }
    var showPdfPasswordModal by remember { mutableStateOf(false) }

    // Observe upload manager state for password flow
    val needsPassword by uploadManager.needsPassword.collectAsState()

    val photoPickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent(),
    ) { uri: Uri? ->
        uri?.let {
            try {
                context.contentResolver.openInputStream(it)?.use { inputStream ->
                    val bitmap = BitmapFactory.decodeStream(inputStream)
                    // Validation runs before any state changes, so a rejected image leaves the
                    // previous selection and upload status in place and only raises the error
                    // dialog.
                    if (bitmap != null && validateImage(context, { showValidationError = true; validationErrorMessage = it }, bitmap)) {
                        // Resetting the manager before storing the new file clears any earlier
                        // error or result, so the buttons fall back to the selection state.
                        uploadManager.reset()
                        selectedImage = bitmap
                        // Photos are always re-encoded, which is why the MIME type is fixed to
                        // JPEG whatever format was picked.
                        val compressed = ImageProcessor.compressForFileUpload(bitmap)
                        if (compressed != null) {
                            selectedImageData = compressed
                            selectedMimeType = "image/jpeg"
                            selectedFileType = FileTypeCategory.IMAGE
                        } else {
                            showValidationError = true
                            validationErrorMessage = context.getString(R.string.upload_error_processing_image)
                        }
                    }
                }
            } catch (e: Exception) {
                // Any failure while opening or decoding the stream ends in the same generic
                // processing error shown to the user.
                SdkLogger.v("PoaUploadScreen", "Photo picker error: ${e.message}")
                showValidationError = true
                validationErrorMessage = context.getString(R.string.upload_error_processing_image)
            }
        }
    }

    // OpenDocument is launched with an explicit list of MIME types from the picker dialog, and the
    // branch below is chosen by the type the content resolver reports.
    val documentPickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument(),
    ) { uri: Uri? ->
        uri?.let {
            try {
                // The MIME type comes from the content resolver, not from the file name. A null or
                // unlisted type matches no branch below, so the pick is silently ignored.
                val mimeType = context.contentResolver.getType(it)
                context.contentResolver.openInputStream(it)?.use { inputStream ->
                    val data = inputStream.readBytes()
                    when {
                        mimeType == "application/pdf" -> {
                            if (validateFileData(context, { showValidationError = true; validationErrorMessage = it }, data)) {
                                uploadManager.reset()
                                // The encryption check opens the same URI a second time through a
                                // file descriptor, because PdfRenderer needs a seekable descriptor
                                // rather than the stream already consumed.
                                if (isPdfEncrypted(context, it)) {
                                    // An encrypted PDF is staged in pendingPdfData and only
                                    // becomes the selection after the user confirms a password in
                                    // the dialog.
                                    pendingPdfData = data
                                    isApiPasswordError = false
                                    passwordFieldValue = ""
                                    showPdfPasswordModal = true
                                } else {
                                    selectedImage = null
                                    selectedImageData = data
                                    selectedMimeType = mimeType
                                    selectedFileType = FileTypeCategory.PDF
                                }
                            }
                        }
                        // Example: a PNG decodes to a bitmap and must pass validateImage. A TIFF
                        // that fails to decode skips it, and any TIFF must also pass the image
                        // byte-size limit on its raw bytes.
                        mimeType?.startsWith("image/") == true -> {
                            val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size)
                            // A TIFF the platform cannot decode is kept without a preview.
                            if ((if (bitmap != null) validateImage(context, { showValidationError = true; validationErrorMessage = it }, bitmap) else mimeType == "image/tiff") &&
                                (mimeType != "image/tiff" || validateFileData(context, { showValidationError = true; validationErrorMessage = it }, data, isPdf = false))
                            ) {
                                uploadManager.reset()
                                selectedImage = bitmap
                                // TIFF bytes are uploaded as picked with their own MIME type. The
                                // bitmap, when there is one, is decoded only for validation and
                                // preview.
                                if (mimeType == "image/tiff") {
                                    selectedImageData = data
                                    selectedMimeType = mimeType
                                    selectedFileType = FileTypeCategory.TIFF
                                } else {
                                    // The bitmap is non-null here for non-TIFF types, since the
                                    // condition above rejects a failed decode unless the type is
                                    // TIFF.
                                    val compressed = bitmap?.let { ImageProcessor.compressForFileUpload(it) }
                                    if (compressed != null) {
                                        selectedImageData = compressed
                                        selectedMimeType = "image/jpeg"
                                        selectedFileType = FileTypeCategory.IMAGE
                                    } else {
                                        showValidationError = true
                                        validationErrorMessage = context.getString(R.string.upload_error_processing_image)
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                SdkLogger.v("PoaUploadScreen", "Document picker error: ${e.message}")
                showValidationError = true
                validationErrorMessage = context.getString(R.string.upload_error_processing_image)
            }
        }
    }

    // Clears the chosen file and the stored PDF password and resets the manager. It is used by
    // both Cancel and Try again.
    fun clearSelection() {
        selectedImage = null
        selectedImageData = null
        selectedMimeType = null
        selectedFileType = null
        pendingPdfPassword = null
        uploadManager.reset()
    }

    // The bundled sample is uploaded directly through uploadSampleDocument without going through
    // the selection state. If the JPEG cannot be loaded, nothing happens.
    fun handleSampleSelected() {
        val sampleData = SandboxSampleLoader.loadJpegBytes(
            context,
            R.drawable.sandbox_sample_poa_utility_bill,
        ) ?: return
        uploadManager.reset()
        scope.launch {
            uploadSampleDocument(uploadManager, sampleData)
        }
    }

    // The effect restarts on each new status. The manager is reset before handing off, so a later
    // return to this screen does not start from a finished status.
    LaunchedEffect(uploadStatus) {
        when (val status = uploadStatus) {
            is UploadStatusState.Success -> {
                uploadManager.reset()
                coordinator.complete(status.response)
            }
            is UploadStatusState.Advanced -> {
                uploadManager.reset()
                coordinator.complete(status.nextStep)
            }
            else -> {}
        }
    }

    // Show password dialog when needed
    LaunchedEffect(needsPassword) {
        // The server's wrong-password flag is copied before resetPasswordState, because after that
        // call the manager's value can no longer be relied on. isApiPasswordError switches the
        // dialog's confirm button to the retry path.
        if (needsPassword) {
            isApiPasswordError = true
            isWrongPassword = uploadManager.isIncorrectPassword.value
            passwordFieldValue = ""
            showPdfPasswordModal = true
            uploadManager.resetPasswordState()
        }
    }

    // A TIFF that could not be decoded has no bitmap, so it counts as a selection only through its
    // category's icon flag.
    val hasSelection = selectedImage != null || selectedFileType?.shouldShowIcon == true

    ScreenContainer(modifier = modifier) {
        FeatureStepsHeader(
            currentStep = currentStep,
            totalSteps = totalSteps,
            onBack = if (coordinator.canGoBack) {
                { coordinator.goBack() }
            } else {
                null
            },
            onClose = onClose,
        )

        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(DiditDimensions.spacingLG),
        ) {
                Text(
                    text = stringResource(R.string.poa_upload_title),
                    style = DiditTypography.title,
                    color = ThemeManager.primary,
                )

                Spacer(Modifier.height(DiditDimensions.spacingLG))

                Text(
                    text = stringResource(R.string.poa_upload_subtitle),
                    style = DiditTypography.body,
                    color = ThemeManager.secondary,
                )

                Spacer(Modifier.height(DiditDimensions.spacingXL))

                // Each badge takes an equal share of the row only if present, so a single badge
                // fills the whole width. IntrinsicSize.Max gives both badges the taller one's
                // height.
                if (selectedCountry != null || selectedDocumentType != null) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(IntrinsicSize.Max),
                        horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
                    ) {
                        selectedCountry?.let { SelectedCountryBadge(it, Modifier.weight(1f)) }
                        selectedDocumentType?.let { SelectedPoaDocumentBadge(it, Modifier.weight(1f)) }
                    }
                    Spacer(Modifier.height(DiditDimensions.spacingSM))
                }

                InfoNote(text = stringResource(R.string.poa_requirement_age))

                Spacer(Modifier.height(DiditDimensions.spacingXL))

                // While an upload runs, the card shows its loading state.
                val isLoading = uploadStatus.isLoading

                DocumentUploadCard(
                    title = stringResource(R.string.feature_proof_of_address),
                    subtitle = stringResource(R.string.document_choose_from_device),
                    allowedTypes = stringResource(R.string.poa_allowed_types),
                    bitmap = selectedImage,
                    category = selectedFileType,
                    loading = isLoading,
                    onClick = { showPickerDialog = true },
                    onRemove = { clearSelection() },
                )

                Spacer(Modifier.height(DiditDimensions.spacingLG))

                // The sample strip is disabled during an upload so a second upload cannot start
                // alongside the first.
                val sampleEnabled = !uploadStatus.isLoading
                SandboxSingleSampleStrip(
                    imageRes = R.drawable.sandbox_sample_poa_utility_bill,
                    labelResId = R.string.sandbox_sample_poa_utility_bill,
                    enabled = sampleEnabled,
                    onSampleSelected = { handleSampleSelected() },
                )

                Spacer(Modifier.height(DiditDimensions.spacingLG))

                UploadInlineStatusView(
                    uploadStatus = uploadStatus,
                    processingText = stringResource(R.string.poa_processing_document),
                )
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(DiditDimensions.spacingLG),
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            ButtonSeparator()

            // Branch order sets priority: loading hides all buttons, an error offers only a retry
            // that clears the selection, a selection offers Cancel or Confirm, and otherwise only
            // the picker button shows.
            when {
                uploadStatus.isLoading -> { /* No buttons during upload */ }
                uploadStatus.isError -> {
                    PrimaryButton(
                        text = stringResource(R.string.common_try_again),
                        onClick = { clearSelection() },
                    )
                }
                hasSelection -> {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
                    ) {
                        SecondaryButton(
                            text = stringResource(R.string.common_cancel),
                            onClick = { clearSelection() },
                            modifier = Modifier.weight(1f),
                        )
                        // Confirm is built from the State holders, including the stored PDF
                        // password.
                        PrimaryButton(
                            text = stringResource(R.string.document_confirm),
                            onClick = UploadDocumentAction(
                                uploadManager, scope, selectedImageDataState, selectedMimeTypeState,
                                selectedCountryCodeState, selectedDocumentTypeState, pendingPdfPasswordState,
                            ),
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
                else -> {
                    PrimaryButton(
                        text = stringResource(R.string.poa_upload_button),
                        onClick = { showPickerDialog = true },
                    )
                }
            }

            PoweredByView()
        }
    }

    // Upload source picker dialog
    if (showPickerDialog) {
        // The confirm button opens the image-only picker, and the dismiss button opens the
        // document picker for the supported image types and PDF. PDFs can only be chosen through
        // the dismiss button.
        SdkAlertDialog(
            title = { Text(text = stringResource(R.string.document_upload_from)) },
            onDismiss = { showPickerDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showPickerDialog = false
                        photoPickerLauncher.launch("image/*")
                    },
                ) {
                    Text(text = stringResource(R.string.document_photo_library))
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        showPickerDialog = false
                        documentPickerLauncher.launch(
                            arrayOf("image/jpeg", "image/png", "image/webp", "image/tiff", "application/pdf"),
                        )
                    },
                ) {
                    Text(text = stringResource(R.string.document_browse_files))
                }
            },
        )
    }

    // Validation error alert
    if (showValidationError) {
        // Shared by every validation and processing failure. The message is whatever the last
        // error callback stored.
        SdkAlertDialog(
            title = { Text(text = stringResource(R.string.error_title)) },
            onDismiss = { showValidationError = false },
            text = { Text(text = validationErrorMessage) },
            confirmButton = {
                TextButton(onClick = { showValidationError = false }) {
                    Text(text = stringResource(R.string.common_ok))
                }
            },
        )
    }

    // PDF Password dialog
    if (showPdfPasswordModal) {
        // One dialog serves two flows, chosen by isApiPasswordError: unlocking a locally detected
        // encrypted PDF before selection, or answering the server's request during an upload.
        // Dismissing it by either route drops the staged PDF and the stored password.
        SdkAlertDialog(
            title = { Text(text = stringResource(R.string.pdf_password_title)) },
            onDismiss = {
                showPdfPasswordModal = false
                pendingPdfData = null
                pendingPdfPassword = null
                isApiPasswordError = false
                passwordFieldValue = ""
            },
            confirmButton = {
                TextButton(
                    enabled = passwordFieldValue.isNotEmpty(),
                    onClick = {
                        val password = passwordFieldValue
                        showPdfPasswordModal = false
                        pendingPdfPassword = password
                        if (isApiPasswordError) {
                            // In the server flow the selection is left untouched, and the typed
                            // password goes straight to the manager's retry.
                            isApiPasswordError = false
                            scope.launch {
                                uploadManager.retryWithPassword(password)
                            }
                        } else {
                            // In the local flow the staged bytes become the selected PDF, and the
                            // password saved just above will travel with the upload on confirm.
                            pendingPdfData?.let { data ->
                                selectedImage = null
                                selectedImageData = data
                                selectedMimeType = "application/pdf"
                                selectedFileType = FileTypeCategory.PDF
                            }
                            pendingPdfData = null
                        }
                    },
                ) {
                    Text(text = stringResource(R.string.pdf_unlock))
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        showPdfPasswordModal = false
                        pendingPdfData = null
                        pendingPdfPassword = null
                        isApiPasswordError = false
                        passwordFieldValue = ""
                    },
                ) {
                    Text(text = stringResource(R.string.common_cancel))
                }
            },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
                ) {
                    // The incorrect-password wording is shown only when the server asked for a
                    // password and flagged the last one as wrong. A first request, or a local
                    // unlock, shows the plain subtitle.
                    val showIncorrectError = isApiPasswordError && isWrongPassword
                    Text(
                        text = if (showIncorrectError)
                            stringResource(R.string.pdf_password_incorrect)
                        else
                            stringResource(R.string.pdf_password_subtitle),
                        style = DiditTypography.body,
                        color = if (showIncorrectError) DiditColors.error else ThemeManager.secondary,
                    )
                    OutlinedTextField(
                        value = passwordFieldValue,
                        onValueChange = { passwordFieldValue = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text(text = stringResource(R.string.pdf_password_placeholder)) },
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true,
                    )
                }
            },
        )
    }
}

/**
 * Rejects images that are too small by dimensions first, then checks the size. Each failure
 * reports its message through onError and returns false.
 */
private fun validateImage(context: Context, onError: (String) -> Unit, bitmap: Bitmap): Boolean {
    if (!ImageProcessor.isImageDimensionsValid(bitmap)) {
        onError(context.getString(R.string.upload_error_image_too_small))
        return false
    }

    // The size limit is checked on a full-quality JPEG of the decoded bitmap, not on the picked
    // file's own bytes or on the compressed bytes later uploaded.
    val jpegData = ImageProcessor.compressToJpeg(bitmap, 100)
    val (isSizeValid, sizeMb) = ImageProcessor.isPoaFileSizeValid(jpegData, isPdf = false)
    if (!isSizeValid) {
        onError(context.getString(R.string.upload_error_file_too_large_with_size, sizeMb))
        return false
    }

    return true
}

private fun validateFileData(context: Context, onError: (String) -> Unit, data: ByteArray, isPdf: Boolean = true): Boolean {
    // isPdf picks the PDF or the image size limit. Its computed size in MB is passed into the
    // error text.
    val (isSizeValid, sizeMb) = ImageProcessor.isPoaFileSizeValid(data, isPdf)
    if (!isSizeValid) {
        onError(context.getString(R.string.upload_error_file_too_large_with_size, sizeMb))
        return false
    }
    return true
}

/** Uses PdfRenderer to detect password-protected PDFs. */
private fun isPdfEncrypted(context: Context, uri: Uri): Boolean {
    // PdfRenderer throws SecurityException for a password-protected document, so that exception
    // alone marks the file encrypted. A missing descriptor or any other failure returns false, and
    // such a PDF is then selected as unencrypted.
    return try {
        val fd = context.contentResolver.openFileDescriptor(uri, "r") ?: return false
        // The renderer is opened only as a probe and closed at once, and use closes the descriptor
        // afterwards.
        fd.use { PdfRenderer(it).close() }
        false
    } catch (e: SecurityException) {
        true
    } catch (e: Exception) {
        false
    }
}
