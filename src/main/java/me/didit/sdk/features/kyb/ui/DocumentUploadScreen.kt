/*
 * Shows a KYB document upload screen that takes required document groups one at a time. The active
 * group is the first required group not yet in completedGroups. The user opens a picker dialog and
 * chooses the photo picker or the document picker, and each picker callback fills the shared
 * selection state. Confirm runs doUpload, which writes the selected bytes to a temporary cache
 * file, uploads it through the coordinator, adds groups to completedGroups from the response and
 * clears the selection. Errors come from local state or from the coordinator, and "try again"
 * clears both.
 */
package me.didit.sdk.features.kyb.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import me.didit.sdk.R
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.document.components.DocumentUploadCard
import me.didit.sdk.features.document.components.FileTypeCategory
import me.didit.sdk.features.kyb.KybCoordinator
import me.didit.sdk.features.kyb.components.DocumentGroupCard
import me.didit.sdk.features.kyb.components.DocumentRequirementsCard
import me.didit.sdk.features.kyb.components.GroupState
import me.didit.sdk.features.kyb.components.getDocumentGroupLabel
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
import java.io.File

/**
 * Screen entry point; currentStep and totalSteps go only to the header, and onClose is passed
 * through to it unchanged.
 */
@Composable
fun DocumentUploadScreen(
    coordinator: KybCoordinator,
    currentStep: Int,
    totalSteps: Int,
    onClose: (() -> Unit)? = null
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val isLoading by coordinator.isLoading.collectAsState()
    val errorMessage by coordinator.errorMessage.collectAsState()
    // Has no remember keys, so the group list is read once and kept for the life of this
    // composition; later changes in the coordinator do not reach this value.
    val requiredGroups = remember { coordinator.getRequiredDocumentGroups() }
    // These three values are re-read from the session step data on every recomposition, and each
    // becomes null if the step data is missing.
    val subtypeConfig = coordinator.getSessionStepData()?.kybDocumentSubtypeConfig
    val documentRequirements = coordinator.getSessionStepData()?.kybDocumentRequirements
    val companyCountryCode = coordinator.getSessionStepData()?.kybCompany?.countryCode

    // Holds the keys of finished groups; activeGroup, the per-group card states and the "n /
    // total" badge are all derived from it.
    var completedGroups by remember { mutableStateOf(setOf<String>()) }
    // The four selection fields are set together by the pickers and reset together by
    // clearSelection.
    var selectedFileData by remember { mutableStateOf<ByteArray?>(null) }
    var selectedMimeType by remember { mutableStateOf<String?>(null) }
    var selectedFileType by remember { mutableStateOf<FileTypeCategory?>(null) }
    var selectedImage by remember { mutableStateOf<Bitmap?>(null) }
    // Holds picker and upload failures from this screen; it takes precedence over the
    // coordinator's message in displayError.
    var localUploadError by remember { mutableStateOf<String?>(null) }
    var showPickerDialog by remember { mutableStateOf(false) }

    // For example, if localUploadError is "timeout" and the coordinator also has an error,
    // "timeout" is used; if the local value is null, the coordinator's errorMessage shows through.
    val displayError = localUploadError ?: errorMessage
    val totalGroupCount = requiredGroups.size
    // Also clears the coordinator's error, which is why Cancel, Remove and Try again all call it
    // to return the screen to its picking state.
    fun clearSelection() {
        selectedFileData = null
        selectedMimeType = null
        selectedFileType = null
        selectedImage = null
        localUploadError = null
        coordinator.clearError()
    }

    // The group key is passed in at click time so the fallback branch below marks the group that
    // was active when Confirm was pressed; the function returns silently if there are no bytes or
    // no MIME type.
    fun doUpload(currentActiveGroup: String?) {
        val data = selectedFileData ?: return
        val mimeType = selectedMimeType ?: return
        coordinator.clearError()
        localUploadError = null
        scope.launch {
            var tempFile: File? = null
            try {
                // Chooses the extension by substring match, checked in order: "application/pdf"
                // gives ".pdf", "image/png" gives ".png", and anything unmatched, such as
                // "image/jpeg", gives ".jpg".
                val ext = when {
                    mimeType.contains("pdf") -> ".pdf"
                    mimeType.contains("png") -> ".png"
                    mimeType.contains("webp") -> ".webp"
                    else -> ".jpg"
                }
                // tempFile is assigned right after creation so the finally block can delete the
                // file even if writing or uploading throws.
                val file = File.createTempFile("kyb_doc_", ext, context.cacheDir)
                tempFile = file
                file.outputStream().use { it.write(data) }

                if (SdkLogger.isEnabled) {
                    Log.i("DiditSDK", "[KybDocUpload] Uploading file: ${file.name}, size=${file.length()}, mime=$mimeType")
                }
                // The Result is handled in two branches: success updates progress, and failure
                // stores the error message or the generic string as the local error.
                coordinator.uploadDocuments(listOf(file))
                    .onSuccess { response ->
                        // Update completed groups based on API response
                        val updated = completedGroups.toMutableSet()
                        // The new set starts as a copy of the current one, so groups finish but
                        // never go back. For example, completed {A} with a response of {A:1, B:0,
                        // C:2} approvals gives {A, C}. If the response has no group map, only the
                        // group passed in is added.
                        val documentGroups = response.documentGroups
                        if (documentGroups != null) {
                            documentGroups.forEach { (g, status) ->
                                if (status.approved > 0) updated.add(g)
                            }
                        } else if (currentActiveGroup != null) {
                            updated.add(currentActiveGroup)
                        }
                        // Assigning a new set triggers recomposition, which moves activeGroup to
                        // the next unfinished group.
                        completedGroups = updated
                        clearSelection()
                    }
                    .onFailure { e ->
                        localUploadError = e.message ?: context.getString(R.string.kyb_documents_upload_error)
                    }
            } catch (e: Exception) {
                // Catches exceptions from creating or writing the temp file and from the upload
                // call itself; only the message is logged.
                if (SdkLogger.isEnabled) {
                    Log.e("DiditSDK", "[KybDocUpload] Upload failed: ${e.message}")
                }
                localUploadError = e.message ?: context.getString(R.string.kyb_documents_upload_error)
            } finally {
                // Runs on success, on failure and on exception, so the temporary copy is never
                // left in the cache directory.
                tempFile?.delete()
            }
        }
    }

    // For example, with required [A, B, C] and completed {A}, the active group is B, its index is
    // 1 and the badge reads "2 / 3". When every group is done, activeGroup is null, the index is
    // -1 and the label is empty.
    val activeGroup = requiredGroups.firstOrNull { it !in completedGroups }
    val activeGroupIndex = if (activeGroup != null) requiredGroups.indexOf(activeGroup) else -1
    val activeGroupLabel = activeGroup?.let { getDocumentGroupLabel(it) } ?: ""

    // Photo picker launcher
    val photoPickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            // If the resolver returns no stream, the lambda returns early and the current
            // selection stays unchanged.
            try {
                val inputStream = context.contentResolver.openInputStream(uri) ?: return@rememberLauncherForActivityResult
                inputStream.use { stream ->
                    val bitmap = BitmapFactory.decodeStream(stream)
                    if (bitmap != null) {
                        // Clears the earlier selection and any errors before the new image is
                        // stored.
                        clearSelection()
                        selectedImage = bitmap
                        // A second stream is opened because decoding used up the first one; the
                        // raw bytes, not the bitmap, are what doUpload writes out.
                        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                        if (bytes != null) {
                            selectedFileData = bytes
                            // Falls back to "image/jpeg" when the resolver reports no type, which
                            // doUpload then maps to ".jpg".
                            selectedMimeType = context.contentResolver.getType(uri) ?: "image/jpeg"
                            selectedFileType = FileTypeCategory.IMAGE
                        }
                    }
                }
            } catch (e: Exception) {
                if (SdkLogger.isEnabled) {
                    Log.e("DiditSDK", "[KybDocUpload] Photo picker error: ${e.message}")
                }
                // The user sees only the generic string; the exception message goes to the log
                // only.
                localUploadError = context.getString(R.string.kyb_documents_upload_error)
            }
        }
    }

    // Document picker launcher
    val documentPickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null) {
            try {
                // The resolver's reported type decides the branch below, not the file's name or
                // content.
                val mimeType = context.contentResolver.getType(uri)
                val inputStream = context.contentResolver.openInputStream(uri) ?: return@rememberLauncherForActivityResult
                // Reads the whole file into memory, and these bytes are uploaded as they are.
                val allBytes = inputStream.use { it.readBytes() }
                // Runs before the type checks, so a file of another type, or an image that fails
                // to decode, leaves no selection and no error.
                clearSelection()
                if (mimeType == "application/pdf") {
                    selectedFileData = allBytes
                    selectedMimeType = mimeType
                    selectedFileType = FileTypeCategory.PDF
                } else if (mimeType != null && mimeType.startsWith("image/")) {
                    // Decodes only to get a preview bitmap; selectedFileData keeps the original
                    // bytes.
                    val bitmap = BitmapFactory.decodeByteArray(allBytes, 0, allBytes.size)
                    if (bitmap != null) {
                        selectedImage = bitmap
                        selectedFileData = allBytes
                        selectedMimeType = mimeType
                        selectedFileType = FileTypeCategory.IMAGE
                    }
                }
            } catch (e: Exception) {
                if (SdkLogger.isEnabled) {
                    Log.e("DiditSDK", "[KybDocUpload] Document picker error: ${e.message}")
                }
                localUploadError = context.getString(R.string.kyb_documents_upload_error)
            }
        }
    }

    // The header sits at the top, a scrolling content column fills the middle, and the action
    // column is pinned at the bottom.
    ScreenContainer(Modifier.fillMaxSize().padding(horizontal = DiditDimensions.spacingXL)) {
        // Back calls goBackToResults on the coordinator instead of moving between document groups.
        FeatureStepsHeader(
            currentStep = currentStep,
            totalSteps = totalSteps,
            onBack = { coordinator.goBackToResults() },
            onClose = onClose
        )

        // weight(1f) makes the scroll area take the remaining height so the buttons below stay
        // visible.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
        ) {
            Spacer(modifier = Modifier.height(DiditDimensions.spacingXL))

            // Title
            Text(
                text = stringResource(R.string.kyb_documents_title),
                style = DiditTypography.title,
                color = ThemeManager.primary
            )

            Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))

            // The description is formatted with the number of required groups.
            Text(
                text = stringResource(R.string.kyb_documents_description, totalGroupCount),
                style = DiditTypography.body,
                color = ThemeManager.secondary
            )

            Spacer(modifier = Modifier.height(DiditDimensions.spacingXL))

            // Requirements card
            DocumentRequirementsCard(requirements = documentRequirements)

            // ── Document groups list ──
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Because activeGroup is the first group not completed, at most one card is
                // ACTIVE; a later group shows COMPLETED only if a response approved it, otherwise
                // it shows LOCKED.
                requiredGroups.forEachIndexed { index, group ->
                    val state = when {
                        group in completedGroups -> GroupState.COMPLETED
                        group == activeGroup -> GroupState.ACTIVE
                        else -> GroupState.LOCKED
                    }
                    DocumentGroupCard(
                        getDocumentGroupLabel(group),
                        group,
                        subtypeConfig,
                        index,
                        state,
                        companyCountryCode = companyCountryCode
                    )
                }
            }

            Spacer(modifier = Modifier.height(DiditDimensions.spacingXL))

            // ── Active document upload slot ──
            if (activeGroup != null) {
                // The upload slot shows only while a group remains, with a 1-based position badge
                // and the group label.
                Row(
                    modifier = Modifier.padding(bottom = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "${activeGroupIndex + 1} / ${totalGroupCount}",
                        modifier = Modifier
                            .background(ThemeManager.surface2, RoundedCornerShape(50))
                            .padding(horizontal = 10.dp, vertical = 3.dp),
                        color = ThemeManager.pillText,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        text = activeGroupLabel,
                        color = ThemeManager.primary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }

                Spacer(modifier = Modifier.height(8.dp))

                // Tapping the card opens the picker dialog, and removing the preview calls
                // clearSelection; the title puts the lowercased group label into the string
                // resource.
                DocumentUploadCard(
                    title = stringResource(R.string.kyb_documents_upload_your_doc, activeGroupLabel.lowercase()),
                    subtitle = stringResource(R.string.kyb_documents_choose_from_device),
                    hint = stringResource(R.string.kyb_documents_allowed_types),
                    image = selectedImage,
                    fileType = selectedFileType,
                    isLoading = isLoading,
                    onClick = { showPickerDialog = true },
                    onRemove = { clearSelection() }
                )
            }

            Spacer(modifier = Modifier.height(DiditDimensions.spacingLG))
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = DiditDimensions.spacingSM, bottom = DiditDimensions.spacingSM),
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Error
            if (displayError != null && !isLoading) {
                // Hidden while loading; the banner shows the fixed upload-error string rather than
                // the text held in displayError.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            DiditColors.error.copy(alpha = 0.2f),
                            RoundedCornerShape(ThemeManager.radiusButton)
                        )
                        .padding(horizontal = 8.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Default.Warning,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = DiditColors.error
                    )
                    Text(
                        text = stringResource(R.string.kyb_documents_upload_error),
                        color = DiditColors.error,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }

            // Action buttons
            if (displayError != null && !isLoading) {
                // While an error is showing, this is the only action, and it clears the selection
                // and both errors so the user picks again.
                PrimaryButton(
                    text = stringResource(R.string.kyb_documents_try_again),
                    onClick = { clearSelection() },
                    modifier = Modifier.fillMaxWidth()
                )
            } else {
                // A selection counts when there is an image preview or when the selected type is
                // PDF, which has no preview.
                val hasSelection = selectedImage != null || (selectedFileType == FileTypeCategory.PDF && selectedFileType != null)

                if (hasSelection && !isLoading) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        SecondaryButton(
                            text = stringResource(R.string.kyb_documents_cancel),
                            onClick = { clearSelection() },
                            modifier = Modifier.weight(1f)
                        )
                        // Passes the activeGroup computed in this composition, so the upload's
                        // fallback marks that group.
                        PrimaryButton(
                            text = stringResource(R.string.kyb_documents_confirm),
                            onClick = { doUpload(activeGroup) },
                            modifier = Modifier.weight(1f)
                        )
                    }
                } else {
                    // Disabled once every group is done or while an upload runs; during loading it
                    // shows the uploading label and a spinner instead of opening the picker.
                    PrimaryButton(
                        text = if (isLoading) stringResource(R.string.kyb_documents_uploading) else stringResource(R.string.kyb_documents_upload_button),
                        onClick = { if (activeGroup != null) showPickerDialog = true },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = activeGroup != null && !isLoading,
                        loading = isLoading
                    )
                }
            }

            PoweredByView(Modifier.fillMaxWidth())
        }
    }

    // Picker dialog
    if (showPickerDialog) {
        // The dialog closes before a picker launches; the confirm slot opens the photo picker for
        // any image type, and the dismiss slot opens the document picker limited to JPEG, PNG,
        // WebP and PDF.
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
                            arrayOf("image/jpeg", "image/png", "image/webp", "application/pdf")
                        )
                    }
                ) {
                    Text(text = stringResource(R.string.document_browse_files))
                }
            },
            title = {
                Text(text = stringResource(R.string.document_upload_from))
            }
        )
    }
}
