/*
 * Renders one Document AI step: a list of required documents, each shown as completed, active or
 * pending, plus an upload card for the first document whose key is not yet completed. Upload
 * progress, completed keys and any rejection come from flows on DocumentAiUploadManager, while the
 * picked file lives in local Compose state until confirm hands its bytes and MIME type to
 * uploadDocument in a coroutine. Two picker launchers, one for the photo gallery and one for the
 * document browser, fill that local selection. Images are re-encoded to JPEG; PDFs and TIFFs are
 * kept as raw bytes. When completedKeys changes, the selection is wiped, so the next document
 * starts empty.
 */
package me.didit.sdk.features.documentai.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.TriangleAlert
import com.composables.icons.lucide.Lock
import com.composables.icons.lucide.Lucide
import kotlinx.coroutines.launch
import me.didit.sdk.R
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.document.camera.ImageProcessor
import me.didit.sdk.features.document.components.DocumentUploadCard
import me.didit.sdk.features.document.components.FileTypeCategory
import me.didit.sdk.features.documentai.DocumentAiUploadManager
import me.didit.sdk.features.sandbox.SandboxSampleLoader
import me.didit.sdk.features.sandbox.ui.SandboxSingleSampleStrip
import me.didit.sdk.models.session.DocumentAiDocument
import me.didit.sdk.models.session.DocumentAiMimeTypes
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
 * The documents list sets the upload order: the first entry whose key is missing from
 * completedKeys is the active one. currentFeatureIndex is zero-based, because the header shows
 * currentFeatureIndex + 1; for example, index 1 with totalFeatures 3 displays step 2 of 3.
 */
@Composable
fun DocumentAiStepView(
    uploadManager: DocumentAiUploadManager,
    documents: List<DocumentAiDocument>,
    totalFeatures: Int,
    currentFeatureIndex: Int,
    onClose: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()

    // These three flows are collected as Compose state, so each emission from the upload manager
    // recomposes the view and can move the active document or switch the bottom buttons.
    val isUploading by uploadManager.isUploading.collectAsState()
    val completedKeys by uploadManager.completedKeys.collectAsState()
    val rejectionMessage by uploadManager.rejectionMessage.collectAsState()

    // --- Find active document ---
    val activeDocument = documents.filter { it.documentKey !in completedKeys }.firstOrNull()
    // activeIndex is the position in the full list, not the filtered one. For documents A, B, C
    // with only A completed, B is active and activeIndex is 1, so the pill reads "2 / 3". It is -1
    // when every key is completed; the active card is then hidden and the upload button disabled.
    // If two documents share a key, the first match wins.
    val activeIndex = if (activeDocument != null) {
        documents.indexOfFirst { it.documentKey == activeDocument.documentKey }
    } else {
        -1
    }

    // --- Per-document state ---
    var selectedImage by remember { mutableStateOf<Bitmap?>(null) }
    // Holds the bytes that are actually uploaded. For gallery images and non-TIFF browsed images
    // these are the compressed JPEG output, not the original file contents.
    var selectedData by remember { mutableStateOf<ByteArray?>(null) }
    // Sent with the bytes. It is forced to "image/jpeg" whenever the bytes came from compression,
    // whatever the source format was.
    var selectedMimeType by remember { mutableStateOf<String?>(null) }
    // Drives how DocumentUploadCard shows the selection: IMAGE, TIFF or PDF.
    var selectedFileType by remember { mutableStateOf<FileTypeCategory?>(null) }
    // Set by the upload button and by the card's picker action, and cleared by every dialog button
    // and by dismissal.
    var showPickerDialog by remember { mutableStateOf(false) }

    // A PDF, and a TIFF that BitmapFactory could not decode, have no bitmap, so they count as a
    // selection only through shouldShowIcon on their category.
    val hasSelection = selectedImage != null || (selectedFileType?.shouldShowIcon == true)

    // Resets all four fields together so that selectedData and selectedMimeType never get out of
    // step. confirmDocument returns early if either one is null. The card's onClearSelection below
    // repeats the same four assignments inline.
    fun clearSelection() {
        selectedImage = null
        selectedData = null
        selectedMimeType = null
        selectedFileType = null
    }

    // If a document is completed, clear any leftover selection state.
    LaunchedEffect(completedKeys) {
        // Runs on first composition and again whenever completedKeys changes, so a file picked for
        // a document that just finished uploading is never offered for the next one.
        clearSelection()
    }

    val photoPickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        uri?.let {
            try {
                // If the resolver returns no stream, the safe-call skips the block and nothing is
                // selected.
                context.contentResolver.openInputStream(uri)?.use { inputStream ->
                    val bitmap = BitmapFactory.decodeStream(inputStream)
                    // A file BitmapFactory cannot decode is silently ignored. No selection is made
                    // and any rejection banner stays visible.
                    if (bitmap != null) {
                        // The rejection is cleared before compression. If compressForFileUpload
                        // then returns null, the banner is already gone even though nothing is
                        // selected.
                        uploadManager.clearRejection()
                        // When compression yields null, the previous selection, if any, is kept
                        // unchanged.
                        val compressedData = ImageProcessor.compressForFileUpload(bitmap)
                        if (compressedData != null) {
                            selectedImage = bitmap
                            selectedData = compressedData
                            // Fixed to JPEG because selectedData is the compressor's output, not
                            // the source file.
                            selectedMimeType = "image/jpeg"
                            selectedFileType = FileTypeCategory.IMAGE
                        }
                    }
                }
            } catch (e: Exception) {
                // Any failure in reading, decoding or compressing is only logged, and only when
                // SDK logging is enabled. The current selection is left as it was.
                if (SdkLogger.isEnabled) {
                    android.util.Log.e("DiditSDK", "[DocumentAiStepView] Photo picker error: ${e.message}")
                }
            }
        }
    }

    // OpenDocument is launched with the five MIME types listed in the dialog, and the handler
    // branches on the type the resolver reports.
    val documentPickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        uri?.let {
            try {
                // The resolver may report null; that falls to the else branch and the file is
                // ignored.
                val mimeType = context.contentResolver.getType(uri)

                context.contentResolver.openInputStream(uri)?.use { inputStream ->
                    val bytes = inputStream.readBytes()
                    // The rejection is cleared as soon as the bytes are read, before the type
                    // check, so even an unsupported file hides the banner.
                    uploadManager.clearRejection()

                    when {
                        // PDFs need an exact MIME match and are stored uncompressed with no
                        // preview bitmap.
                        mimeType == "application/pdf" -> {
                            selectedImage = null
                            selectedData = bytes
                            selectedMimeType = mimeType
                            selectedFileType = FileTypeCategory.PDF
                        }
                        // This branch covers every image type. TIFF is handled apart from the
                        // others below.
                        mimeType?.startsWith("image/") == true -> {
                            // Every image is decoded first, TIFF included. A TIFF BitmapFactory
                            // cannot decode is kept without a preview; any other image it cannot
                            // decode is ignored like an unsupported type.
                            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                            // TIFF keeps the original bytes and MIME type even when decoding
                            // failed, in which case the bitmap is null and the card has no
                            // preview.
                            if (mimeType == "image/tiff") {
                                selectedImage = bitmap
                                selectedData = bytes
                                selectedMimeType = mimeType
                                selectedFileType = FileTypeCategory.TIFF
                            } else if (bitmap != null) {
                                // JPEG, PNG and WebP that decode are re-encoded just like gallery
                                // picks, so their MIME type becomes "image/jpeg".
                                val compressedData = ImageProcessor.compressForFileUpload(bitmap)
                                if (compressedData != null) {
                                    selectedImage = bitmap
                                    selectedData = compressedData
                                    selectedMimeType = "image/jpeg"
                                    selectedFileType = FileTypeCategory.IMAGE
                                }
                            }
                        }
                        else -> { /* Unsupported file type */ }
                    }
                }
            } catch (e: Exception) {
                if (SdkLogger.isEnabled) {
                    android.util.Log.e("DiditSDK", "[DocumentAiStepView] Document picker error: ${e.message}")
                }
            }
        }
    }

    // Uploads the bundled sandbox sample for the given document key
    fun startSandboxSample(documentKey: String) {
        // Loads the bundled invoice sample as JPEG bytes. If loading returns null, the call
        // returns early and no upload starts.
        val sampleData = SandboxSampleLoader.loadJpegBytes(context, R.drawable.sandbox_sample_docai_invoice) ?: return

        // The rejection is cleared before uploading, matching the pickers. The sample goes
        // straight to uploadDocument and never passes through the local selection.
        uploadManager.clearRejection()
        // The coroutine belongs to this composition's scope, so it is cancelled if the view leaves
        // composition mid-upload.
        coroutineScope.launch {
            uploadManager.uploadDocument(documentKey, sampleData, "image/jpeg")
        }
    }

    // Confirms upload of the selected file for a document
    fun confirmDocument(doc: DocumentAiDocument) {
        // Both the bytes and the MIME type must be present, otherwise nothing is uploaded.
        val data = selectedData ?: return
        val mimeType = selectedMimeType ?: return
        // The selection is not cleared here. It is wiped later by the completedKeys effect, or by
        // the user through Try again or Cancel.
        coroutineScope.launch {
            uploadManager.uploadDocument(doc.documentKey, data, mimeType)
        }
    }

    ScreenContainer(modifier = modifier) {
        // Converts the zero-based feature index to a one-based step number for display.
        FeatureStepsHeader(
            currentStep = currentFeatureIndex + 1,
            totalSteps = totalFeatures,
            onClose = onClose
        )

        // Scrollable main content
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(DiditDimensions.spacingLG),
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingLG)
        ) {
            // Step header
            Column(
                verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM)
            ) {
                Text(
                    text = stringResource(R.string.document_ai_title),
                    style = DiditTypography.title,
                    color = ThemeManager.primary
                )
                // This is a count-based string resource that receives the total number of
                // documents, completed ones included.
                Text(
                    text = stringResource(R.string.document_ai_description_count, documents.size),
                    style = DiditTypography.body,
                    color = ThemeManager.secondary
                )
            }

            // Document list
            if (documents.isNotEmpty()) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM)
                ) {
                    // Each row's state follows from two checks: a key in completedKeys is
                    // completed, a key equal to the active document's key is active, and any other
                    // row is pending.
                    documents.forEachIndexed { index, doc ->
                        val isCompleted = doc.documentKey in completedKeys
                        val isActive = activeDocument?.documentKey == doc.documentKey
                        DocumentRow(
                            document = doc,
                            index = index,
                            isCompleted = isCompleted,
                            isActive = isActive
                        )
                    }
                }
            }

            // Active document card
            activeDocument?.let { doc ->
                Column(
                    verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM)
                ) {
                    // Active header row
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Shows the active document's one-based position out of the whole list,
                        // using activeIndex computed above.
                        PillLabel(
                            text = "${activeIndex + 1} / ${documents.size}",
                            color = ThemeManager.pillText,
                            backgroundColor = ThemeManager.surface2
                        )

                        Text(
                            text = doc.title,
                            style = DiditTypography.body,
                            color = ThemeManager.primary
                        )
                    }

                    // Extracted fields
                    if (doc.fields.isNotEmpty()) {
                        // Field names are joined with the default ", " separator and placed after
                        // the localized label.
                        Text(
                            text = "${stringResource(R.string.document_ai_extracted_fields)} ${doc.fields.joinToString { it.name }}",
                            style = DiditTypography.caption,
                            color = ThemeManager.secondary
                        )
                    }

                    // Document upload card
                    DocumentUploadCard(
                        title = stringResource(R.string.document_ai_upload_your_doc, doc.title),
                        chooseFromDeviceTitle = stringResource(R.string.document_choose_from_device),
                        supportedTypesText = "${allowedTypesText(doc)} \u00B7 ${stringResource(R.string.document_ai_max_file_size)}",
                        selectedImage = selectedImage,
                        selectedFileType = selectedFileType,
                        isUploading = isUploading,
                        onShowFileTypePicker = { showPickerDialog = true },
                        onClearSelection = {
                            selectedImage = null
                            selectedData = null
                            selectedMimeType = null
                            selectedFileType = null
                        }
                    )

                    // Sandbox sample for JPEG-capable document types
                    val supportedMimes = DocumentAiMimeTypes.normalize(doc.allowedFileTypes)
                    // The sandbox sample is always a JPEG, so the strip is offered only when the
                    // normalized allowed types include "image/jpeg".
                    if ("image/jpeg" in supportedMimes) {
                        // The key is captured here so the strip's callback uploads to the document
                        // that was active when it was composed.
                        val documentKey = doc.documentKey
                        // The strip is disabled while an upload is running, which prevents a
                        // second concurrent upload from the sample.
                        SandboxSingleSampleStrip(
                            imageRes = R.drawable.sandbox_sample_docai_invoice,
                            labelResId = R.string.sandbox_sample_docai_invoice,
                            enabled = !isUploading,
                            onSampleSelected = { startSandboxSample(documentKey) },
                        )
                    }
                }
            }
        }

        // The bottom action bar sits outside the scrolling column, so its buttons stay visible
        // however long the list is.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(DiditDimensions.spacingLG),
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            ButtonSeparator()

            // Precedence goes rejection, then uploading, then selection, then idle. A rejection
            // message therefore hides the uploading spinner and the confirm buttons, even while a
            // selection exists.
            if (rejectionMessage != null) {
                // rejectionMessage is a delegated property, so it cannot be smart-cast. The null
                // check on the line above is what the !! relies on.
                ErrorBanner(message = rejectionMessage!!)
                // Try again clears both the rejection and the picked file, which returns the bar
                // to the plain upload button.
                PrimaryButton(
                    text = stringResource(R.string.common_try_again),
                    onClick = {
                        uploadManager.clearRejection()
                        clearSelection()
                    }
                )
            } else if (isUploading) {
                // This button is disabled and shows a loader for as long as isUploading is true.
                PrimaryButton(
                    text = stringResource(R.string.document_ai_uploading),
                    onClick = {},
                    enabled = false,
                    loading = true
                )
            } else if (hasSelection) {
                // Cancel and confirm share the width evenly through weight(1f).
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD)
                ) {
                    SecondaryButton(
                        text = stringResource(R.string.common_cancel),
                        onClick = { clearSelection() },
                        modifier = Modifier.weight(1f)
                    )
                    // Confirm re-reads activeDocument at click time and does nothing when no
                    // document is active.
                    PrimaryButton(
                        text = stringResource(R.string.document_confirm),
                        onClick = { confirmDocument(activeDocument ?: return@PrimaryButton) },
                        modifier = Modifier.weight(1f)
                    )
                }
            } else {
                // Disabled once every document is completed, because activeDocument is then null.
                PrimaryButton(
                    text = stringResource(R.string.document_ai_upload),
                    onClick = { showPickerDialog = true },
                    enabled = activeDocument != null
                )
            }

            PoweredByView()
        }
    }

    // File type picker dialog
    if (showPickerDialog) {
        // The dialog's confirm slot opens the photo gallery and its dismiss slot opens the file
        // browser. Tapping outside only hides it.
        SdkAlertDialog(
            onDismiss = { showPickerDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showPickerDialog = false
                        photoPickerLauncher.launch("image/*")
                    }
                ) {
                    Text(text = stringResource(R.string.document_photo_library))
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        showPickerDialog = false
                        documentPickerLauncher.launch(
                            arrayOf("image/jpeg", "image/png", "image/webp", "image/tiff", "application/pdf")
                        )
                    }
                ) {
                    Text(text = stringResource(R.string.document_browse_files))
                }
            },
            title = {
                Text(text = stringResource(R.string.document_upload_from))
            },
            text = null
        )
    }
}

/**
 * Draws one list entry. The border alpha is 0.4 for the active row, 0.15 for completed rows and
 * 0.1 for pending rows; despite its name, backgroundAlpha is applied only to the border color.
 */
@Composable
private fun DocumentRow(
    document: DocumentAiDocument,
    index: Int,
    isCompleted: Boolean,
    isActive: Boolean
) {
    // True only for pending rows, which draw their title and description at 0.6 alpha. Active and
    // completed rows draw them at full alpha.
    val isOpaque = !isCompleted && !isActive
    val backgroundAlpha = when {
        isActive -> 0.4f
        isCompleted -> 0.15f
        else -> 0.1f
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .border(
                width = 1.dp,
                color = ThemeManager.pillText.copy(alpha = backgroundAlpha),
                shape = RoundedCornerShape(DiditDimensions.radiusMedium)
            )
            .padding(DiditDimensions.spacingMD),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD)
    ) {
        StatusBadge(index = index, isCompleted = isCompleted, isActive = isActive)

        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingXS)
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = document.title,
                    style = DiditTypography.body,
                    color = ThemeManager.primary.copy(alpha = if (isOpaque) 0.6f else 1f)
                )
                StatusPill(isCompleted = isCompleted, isActive = isActive)
            }
            // An empty description adds no caption line, so the row holds only the title and
            // status pill.
            if (document.description.isNotEmpty()) {
                Text(
                    text = document.description,
                    style = DiditTypography.caption,
                    color = ThemeManager.secondary.copy(alpha = if (isOpaque) 0.6f else 1f)
                )
            }
        }
    }
}

/**
 * A 32dp circle shows a check for completed rows, the one-based number for the active row and a
 * lock for pending rows. Only the active row shows its number.
 */
@Composable
private fun StatusBadge(
    index: Int,
    isCompleted: Boolean,
    isActive: Boolean
) {
    val backgroundColor = when {
        isCompleted -> ThemeManager.button1
        isActive -> ThemeManager.surface2
        else -> ThemeManager.surface2.copy(alpha = 0.5f)
    }

    Box(
        modifier = Modifier
            .size(size = 32.dp)
            .background(
                color = backgroundColor,
                shape = CircleShape
            ),
        contentAlignment = Alignment.Center
    ) {
        if (isCompleted) {
            Icon(
                imageVector = Icons.Default.Check,
                contentDescription = null,
                tint = ThemeManager.buttonText1,
                modifier = Modifier.size(16.dp)
            )
        } else if (isActive) {
            Text(
                text = "${index + 1}",
                style = DiditTypography.caption,
                color = ThemeManager.pillText
            )
        } else {
            Icon(
                imageVector = Lucide.Lock,
                contentDescription = null,
                tint = ThemeManager.pillText.copy(alpha = 0.4f),
                modifier = Modifier.size(14.dp)
            )
        }
    }
}

/**
 * Completed is checked before active, so a row flagged as both shows the uploaded label.
 */
@Composable
private fun StatusPill(
    isCompleted: Boolean,
    isActive: Boolean
) {
    if (isCompleted) {
        PillLabel(
            text = stringResource(R.string.document_ai_uploaded),
            color = ThemeManager.button1,
            backgroundColor = ThemeManager.button1.copy(alpha = 0.15f)
        )
    } else if (isActive) {
        PillLabel(
            text = stringResource(R.string.document_ai_required_now),
            color = ThemeManager.pillText,
            backgroundColor = ThemeManager.surface2
        )
    } else {
        PillLabel(
            text = stringResource(R.string.document_ai_next),
            color = ThemeManager.pillText.copy(alpha = 0.5f),
            backgroundColor = ThemeManager.surface2.copy(alpha = 0.4f)
        )
    }
}

/**
 * This rounded-background label is shared by the status pills and the "n / total" counter on the
 * active card.
 */
@Composable
private fun PillLabel(
    text: String,
    color: Color,
    backgroundColor: Color
) {
    Text(
        text = text,
        modifier = Modifier
            .background(
                color = backgroundColor,
                shape = RoundedCornerShape(DiditDimensions.radiusLarge)
            )
            .padding(horizontal = DiditDimensions.spacingSM, vertical = 2.dp),
        style = DiditTypography.smallCaption,
        color = color
    )
}

/**
 * A full-width row with a red tint holds a warning icon and the rejection text. The text takes the
 * remaining width through weight(1f) and wraps there.
 */
@Composable
private fun ErrorBanner(
    message: String
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                color = Color.Red.copy(alpha = 0.1f),
                shape = RoundedCornerShape(DiditDimensions.radiusMedium)
            )
            .padding(DiditDimensions.spacingMD),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM)
    ) {
        Icon(
            imageVector = Lucide.TriangleAlert,
            contentDescription = null,
            tint = DiditColors.error,
            modifier = Modifier.size(20.dp)
        )
        Text(
            text = message,
            style = DiditTypography.caption,
            color = DiditColors.error,
            textAlign = TextAlign.Start,
            modifier = Modifier.weight(1f)
        )
    }
}

/**
 * Builds the card's supported-types label. It uses the same normalize call as the sandbox check,
 * so both read the document's allowed types the same way.
 */
private fun allowedTypesText(document: DocumentAiDocument): String {
    val labels = DocumentAiMimeTypes.normalize(document.allowedFileTypes)
    return DocumentAiMimeTypes.displayLabel(labels)
}
