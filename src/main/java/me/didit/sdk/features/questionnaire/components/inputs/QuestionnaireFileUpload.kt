/*
 * Provides a Compose input that collects files or images for one questionnaire answer and turns
 * each picked item into a QuestionnaireFileInfo sent up through onFilesChange. The composable
 * keeps no list of its own: it draws the files it is given, and every add or delete builds a new
 * list for the caller, who must pass it back in as files. A URI from the camera, the photo picker
 * or the content picker goes to processFile. processFile reads the bytes, re-encodes images as
 * JPEG through compressImage and test-opens PDFs with PdfRenderer. A PDF that fails the test is
 * parked in pending state until the password dialog adds it. Readable files are put at the front
 * of the list directly, as long as the list is below the question's maxFiles.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import coil.compose.AsyncImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import me.didit.sdk.R
import me.didit.sdk.features.document.components.FileTypeCategory
import me.didit.sdk.models.session.QuestionType
import me.didit.sdk.models.session.QuestionnaireFileInfo
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.ui.components.SdkAlertDialog
import me.didit.sdk.ui.components.SdkBottomSheet
import me.didit.sdk.ui.components.dashedBorder
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

@Composable
internal fun QuestionnaireFileUpload(
    question: QuestionnaireQuestion,
    files: List<QuestionnaireFileInfo>,
    onFilesChange: (List<QuestionnaireFileInfo>) -> Unit,
) {
    // The context is captured by the local processFile and by the camera click handler, which both
    // need it to reach the ContentResolver and the cache directory.
    var context = LocalContext.current

    var showSourceSheet by remember { mutableStateOf(false) }
    var showPasswordDialog by remember { mutableStateOf(false) }
    // These pending fields carry a PDF that failed the open test from processFile to the dialog's
    // confirm button. That button reads the URI and the data with !!, so both must be set before
    // showPasswordDialog becomes true.
    var pendingFileUri by remember { mutableStateOf<Uri?>(null) }
    var pendingFileName by remember { mutableStateOf("") }
    var pendingFileMimeType by remember { mutableStateOf("") }
    var pendingFileData by remember { mutableStateOf<ByteArray?>(null) }
    var passwordText by remember { mutableStateOf("") }

    val maxFiles = question.maxFiles
    val isImageType = question.type == QuestionType.IMAGE
    // For example, with maxFiles 3 and three files present, canAdd is false and the whole add area
    // and its caption disappear. If maxFiles is 0 or less, the area is never shown.
    val canAdd = files.size < maxFiles

    // Parks the file that processFile could not open so that the dialog can rebuild it later, then
    // raises the dialog.
    fun onFileProcessed(
        isPasswordProtected: Boolean,
        uri: Uri,
        name: String,
        mimeType: String,
        data: ByteArray,
    ) {
        pendingFileUri = uri
        pendingFileName = name
        pendingFileMimeType = mimeType
        pendingFileData = data
        showPasswordDialog = true
    }

    // Binds the top-level processFile to this composition's context, current files and maxFiles.
    // The named arguments select the six-parameter overload rather than this one-parameter local
    // function.
    fun processFile(uri: Uri) {
        processFile(
            context = context,
            uri = uri,
            currentFiles = files,
            maxFiles = maxFiles,
            onFilesChange = onFilesChange,
            onPasswordNeeded = { _, fileUri, fileName, mimeType, data ->
                onFileProcessed(true, fileUri, fileName, mimeType, data)
            },
        )
    }

    // Camera capture
    var cameraImageUri by remember { mutableStateOf<Uri?>(null) }
    // TakePicture writes the photo into the URI given to launch and returns only a success flag.
    // The URI is therefore kept in cameraImageUri so the result handler knows which file to read
    // back.
    val cameraLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.TakePicture(),
    ) { success ->
        if (success) {
            // When the capture is cancelled or fails, nothing is read and the list is left
            // unchanged.
            cameraImageUri?.let { processFile(it) }
        }
    }

    // Gallery/image picker
    val galleryLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        uri?.let { processFile(it) }
    }

    // Document picker
    val documentLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent(),
    ) { uri ->
        uri?.let { processFile(it) }
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
    ) {
        // Uploaded file rows
        for (fileInfo in files) {
            // Deletion keeps every entry whose id differs. Ids are random UUIDs, so only the
            // tapped row is removed.
            FileRow(
                fileInfo = fileInfo,
                onDelete = {
                    onFilesChange(files.filter { it.id != fileInfo.id })
                },
            )
        }

        // Dashed add-file area
        if (canAdd) {
            // Tapping anywhere in the dashed area opens the source sheet. The picker is launched
            // only from a choice made in that sheet.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(DiditDimensions.radiusMedium))
                    .clickable { showSourceSheet = true }
                    .dashedBorder(
                        color = ThemeManager.pillText.copy(alpha = 0.30f),
                        cornerRadius = DiditDimensions.radiusMedium,
                    ),
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(DiditDimensions.spacingMD),
                    horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Upload icon pill
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(ThemeManager.surface2)
                            .padding(12.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            painter = painterResource(R.drawable.ic_document_upload),
                            contentDescription = null,
                            tint = ThemeManager.pillText,
                            modifier = Modifier.size(36.dp),
                        )
                    }

                    // Texts
                    Column {
                        Text(
                            text = if (isImageType) {
                                // Image questions show the image wording; every other question
                                // type shows the general file wording.
                                stringResource(R.string.questionnaire_file_add_image)
                            } else {
                                stringResource(R.string.questionnaire_file_add_file)
                            },
                            style = DiditTypography.body,
                            color = ThemeManager.primary,
                        )
                        Text(
                            text = stringResource(R.string.questionnaire_file_upload_subtitle),
                            style = DiditTypography.caption,
                            color = ThemeManager.pillText.copy(alpha = 0.70f),
                        )
                    }
                }
            }
            // The caption naming the allowed file types follows the same image-or-file split and
            // is hidden together with the add area.
            Text(
                text = if (isImageType) {
                    stringResource(R.string.questionnaire_file_allowed_image)
                } else {
                    stringResource(R.string.questionnaire_file_allowed_all)
                },
                style = DiditTypography.smallCaption,
                color = ThemeManager.surface1,
            )
        }
    }

    // Source picker bottom sheet
    if (showSourceSheet) {
        // The sheet closes through onDismissRequest or when any option is tapped, because each
        // option clears showSourceSheet itself.
        SdkBottomSheet(
            onDismissRequest = { showSourceSheet = false },
            fillMaxHeightFraction = 0.4f,
            containerColor = ThemeManager.background,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(DiditDimensions.spacingLG),
            ) {
                Text(
                    text = stringResource(R.string.questionnaire_file_select_source),
                    style = DiditTypography.headline,
                    color = ThemeManager.onBackground,
                    modifier = Modifier.padding(bottom = DiditDimensions.spacingMD),
                )

                // Camera and gallery are offered only for image questions. The content picker
                // below is offered for every question type.
                if (isImageType) {
                    Text(
                        text = stringResource(R.string.questionnaire_file_upload_camera),
                        style = DiditTypography.body,
                        color = ThemeManager.onBackground,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                showSourceSheet = false
                                // A new cache-file URI is made for each capture, and it is stored
                                // before launch so that the result callback can find it.
                                val uri = createTempImageUri(context)
                                cameraImageUri = uri
                                cameraLauncher.launch(uri)
                            }
                            .padding(vertical = DiditDimensions.spacingMD),
                    )
                    Text(
                        text = stringResource(R.string.questionnaire_file_upload_gallery),
                        style = DiditTypography.body,
                        color = ThemeManager.onBackground,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                showSourceSheet = false
                                // ImageOnly limits the system photo picker to images, which
                                // matches the image-only question type.
                                galleryLauncher.launch(
                                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                                )
                            }
                            .padding(vertical = DiditDimensions.spacingMD),
                    )
                }
                Text(
                    text = stringResource(R.string.questionnaire_file_upload_document),
                    style = DiditTypography.body,
                    color = ThemeManager.onBackground,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            showSourceSheet = false
                            // The MIME filter limits the content picker to images for image
                            // questions and allows any type otherwise.
                            documentLauncher.launch(if (isImageType) "image/*" else "*/*")
                        }
                        .padding(vertical = DiditDimensions.spacingMD),
                )

                Spacer(modifier = Modifier.height(DiditDimensions.spacingLG))
            }
        }
    }

    // Password overlay
    if (showPasswordDialog) {
        // Confirm adds the pending file with the typed password. Cancel and dismiss clear only the
        // password text. The pending file fields stay until the next protected PDF overwrites them.
        SdkAlertDialog(
            onDismissRequest = {
                showPasswordDialog = false
                passwordText = ""
            },
            title = { Text(stringResource(R.string.questionnaire_file_password_title)) },
            text = {
                Column {
                    Text(
                        text = stringResource(R.string.questionnaire_file_password_message),
                    )
                    Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
                    // The typed text is stored exactly as entered and becomes the file's password
                    // on confirm. An empty field still confirms, with an empty password.
                    OutlinedTextField(
                        value = passwordText,
                        onValueChange = { passwordText = it },
                        textStyle = DiditTypography.body.copy(color = ThemeManager.pillText),
                        placeholder = {
                            Text(
                                stringResource(R.string.questionnaire_file_password_placeholder),
                                color = ThemeManager.placeholder,
                                style = DiditTypography.body,
                            )
                        },
                        shape = RoundedCornerShape(ThemeManager.radiusButton),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedContainerColor = ThemeManager.surface2,
                            unfocusedContainerColor = ThemeManager.surface2,
                            cursorColor = ThemeManager.pillText,
                            focusedBorderColor = ThemeManager.surface2,
                            unfocusedBorderColor = ThemeManager.surface2,
                        ),
                        singleLine = true,
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    val password = passwordText

                    // Add file with password
                    val id = UUID.randomUUID().toString()
                    val processedMime = if (pendingFileMimeType.startsWith("image/")) {
                        "image/jpeg"
                    } else {
                        // Pending files come only from the PDF branch of processFile, so this
                        // branch keeps application/pdf in practice.
                        pendingFileMimeType
                    }
                    onFilesChange(
                        listOf(
                            QuestionnaireFileInfo(
                                id = id,
                                fileUri = pendingFileUri!!,
                                fileName = pendingFileName,
                                mimeType = processedMime,
                                data = pendingFileData!!,
                                password = password,
                            ),
                        ) + files,
                    )

                    showPasswordDialog = false
                    passwordText = ""
                    pendingFileUri = null
                    pendingFileData = null
                }) {
                    // After adding the file, confirm clears the URI and data but leaves the name
                    // and MIME type, which the next parked PDF overwrites.
                    Text(
                        stringResource(R.string.common_ok),
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = {
                    showPasswordDialog = false
                    passwordText = ""
                }) {
                    Text(
                        stringResource(R.string.common_cancel),
                    )
                }
            },
        )
    }
}

// MARK: - File Row

@Composable
private fun FileRow(
    fileInfo: QuestionnaireFileInfo,
    onDelete: () -> Unit,
) {
    // The category alone decides whether the thumbnail shows the picture itself or a file-type
    // icon.
    val category = FileTypeCategory.from(fileInfo.mimeType, fileInfo.fileName)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(DiditDimensions.radiusMedium))
            .dashedBorder(
                color = ThemeManager.pillText.copy(alpha = 0.30f),
                cornerRadius = DiditDimensions.radiusMedium,
            )
            .padding(DiditDimensions.spacingMD),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Thumbnail (60dp)
        Box(
            modifier = Modifier
                .size(60.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(ThemeManager.surface2.copy(alpha = 0.70f)),
            contentAlignment = Alignment.Center,
        ) {
            if (category == FileTypeCategory.IMAGE) {
                // The thumbnail is loaded from the file's URI, not from the stored bytes, so an
                // image shows as it exists at its source rather than in its re-encoded form.
                AsyncImage(
                    model = fileInfo.fileUri,
                    contentDescription = null,
                    modifier = Modifier
                        .size(60.dp)
                        .clip(RoundedCornerShape(8.dp)),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // Color.Unspecified leaves the category drawable in its own colours instead of
                // tinting it with one colour.
                Icon(
                    painter = painterResource(category.iconResId),
                    contentDescription = null,
                    tint = Color.Unspecified,
                    modifier = Modifier.size(42.dp),
                )
            }
        }

        Spacer(modifier = Modifier.width(DiditDimensions.spacingMD))

        // Name + size
        Column(
            modifier = Modifier.weight(1f),
        ) {
            // A long name is cut to a single line so the row height stays fixed next to the 60dp
            // thumbnail.
            Text(
                text = fileInfo.fileName,
                style = DiditTypography.caption,
                color = ThemeManager.primary,
                maxLines = 1,
            )
            // The size shown is that of the stored bytes, so for images it is the size after
            // compressImage, not the original file size.
            Text(
                text = formatFileSize(fileInfo.data.size.toLong()),
                style = DiditTypography.smallCaption,
                color = ThemeManager.secondary,
            )
        }

        Spacer(modifier = Modifier.width(DiditDimensions.spacingSM))

        // Delete button
        IconButton(
            onClick = onDelete,
            modifier = Modifier.size(32.dp),
        ) {
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .background(
                        color = ThemeManager.surface2,
                        shape = CircleShape,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // The close icon sits in a 32dp circle that fills the whole IconButton, so the
                // full circle is the tap target.
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = "Remove",
                    tint = ThemeManager.pillText,
                    modifier = Modifier.size(23.dp),
                )
            }
        }
    }
}

// MARK: - Image Compression

private fun createTempImageUri(context: Context): Uri {
    // Constructing the File only names a path in cacheDir and creates nothing on disk. The camera
    // app writes to this path through the URI, and the millisecond timestamp gives each capture
    // its own name.
    val tempFile = File(
        context.cacheDir,
        "camera_${System.currentTimeMillis()}.jpg",
    )
    // The authority must match a FileProvider declared in the app manifest whose paths cover
    // cacheDir. Otherwise getUriForFile throws IllegalArgumentException before the camera opens.
    return FileProvider.getUriForFile(
        context,
        "${context.packageName}.fileprovider",
        tempFile,
    )
}

/**
 * Compress an image towards a 300KB target, max 1920px dimension.
 */
private fun compressImage(
    data: ByteArray,
    targetKB: Int = 300,
    maxDimension: Int = 1920,
): ByteArray {
    // Decode with inSampleSize for memory efficiency
    val options = BitmapFactory.Options().apply {
        // The bounds-only pass fills outWidth and outHeight without allocating pixels, so the
        // sample size is known before the full decode.
        inJustDecodeBounds = true
    }
    BitmapFactory.decodeByteArray(data, 0, data.size, options)

    // The sample size is the larger side ratio, truncated, and never below 1. For example,
    // 4000x3000 gives 4000/1920 ≈ 2.08, which becomes 2. If the bounds decode fails, the outputs
    // are -1 and the result is 1.
    val sampleSize = maxOf(
        options.outWidth / maxDimension.toFloat(),
        options.outHeight / maxDimension.toFloat(),
        1f,
    ).toInt()

    val decodeOptions = BitmapFactory.Options().apply {
        // The decoder rounds a sample size that is not a power of two down to one, so 3 acts as 2.
        // The scaling step below then handles whatever is still oversized.
        inSampleSize = sampleSize.coerceAtLeast(1)
    }
    // If the bytes cannot be decoded as a bitmap, the original data is returned unchanged.
    // processFile still labels that data image/jpeg.
    val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size, decodeOptions)
        ?: return data

    // Scale down if still too large
    val scaled = if (bitmap.width > maxDimension || bitmap.height > maxDimension) {
        // Continuing the example, a 2000x1500 decode gives scale 1920/2000 = 0.96 and a result of
        // 1920x1440, with the aspect ratio kept and the longer side exactly maxDimension.
        val scale = maxDimension.toFloat() / maxOf(bitmap.width, bitmap.height)
        val newWidth = (bitmap.width * scale).toInt()
        val newHeight = (bitmap.height * scale).toInt()
        Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)
    } else {
        bitmap
    }

    // Progressive JPEG quality adjustment
    var quality = 85
    var result: ByteArray
    // Re-encodes at quality 85, then 75, 65 and so on down to 15. It stops at the first result at
    // or under targetKB*1024 bytes, or after the quality-15 pass, since quality 5 fails the loop
    // test. The last encoding is returned even if it is still over target.
    do {
        val outputStream = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)
        result = outputStream.toByteArray()
        quality -= 10
    } while (result.size > targetKB * 1024 && quality > 10)

    // scaled differs from bitmap only when createScaledBitmap made a new bitmap, so the same
    // bitmap is not recycled twice.
    if (scaled != bitmap) scaled.recycle()
    bitmap.recycle()

    return result
}

/**
 * Sizes use integer division below 1 MB and one decimal above it. For example, 1536 bytes gives "1
 * KB" and 1572864 bytes gives "1.5 MB".
 */
private fun formatFileSize(bytes: Long): String = when {
    bytes < 1024 -> "$bytes B"
    bytes < 1024 * 1024 -> "${bytes / 1024} KB"
    else -> "%.1f MB".format(bytes / (1024.0 * 1024.0))
}

/**
 * Get display name from URI via ContentResolver.
 */
@Throws(java.io.IOException::class)
private fun getFileName(context: Context, uri: Uri): String {
    // A null projection returns all columns, and use closes the cursor on every path, including
    // the early return.
    context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
        val nameIndex = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
        if (cursor.moveToFirst() && nameIndex >= 0) {
            // A DISPLAY_NAME column holding null still gives the fallback name.
            return cursor.getString(nameIndex) ?: "file"
        }
    }
    // Reached when the query returns no cursor, the cursor has no rows or it lacks a DISPLAY_NAME
    // column.
    return "file"
}

/**
 * Process a picked file: read bytes, compress images and check PDFs.
 *
 * Parameters:
 * - [onFilesChange]: Called with the added file in front of [currentFiles] while fewer than
 *   [maxFiles] files are present.
 * - [onPasswordNeeded]: Called with need=true when a PDF cannot be opened, so the caller
 *   can ask for a password; the file is not added then.
 *
 * Files that cannot be read are ignored.
 */
private fun processFile(
    context: Context,
    uri: Uri,
    currentFiles: List<QuestionnaireFileInfo>,
    maxFiles: Int,
    onFilesChange: (List<QuestionnaireFileInfo>) -> Unit,
    onPasswordNeeded: (need: Boolean, uri: Uri, fileName: String, mimeType: String, data: ByteArray) -> Unit,
) {
    try {
        // A URI whose type the resolver cannot report is treated as generic binary and skips both
        // the image and PDF branches.
        val mimeType = context.contentResolver.getType(uri) ?: "application/octet-stream"
        val fileName = getFileName(context, uri)

        // A provider that returns no stream ends processing silently and adds nothing.
        val inputStream = context.contentResolver.openInputStream(uri) ?: return
        val rawData = inputStream.use { it.readBytes() }

        val processedData = if (mimeType.startsWith("image/")) {
            compressImage(rawData)
        } else {
            rawData
        }

        if (mimeType == "application/pdf") {
            try {
                // If no descriptor is returned, the test is skipped and the PDF is treated as
                // openable and added normally.
                val fileDescriptor = context.contentResolver.openFileDescriptor(uri, "r")
                fileDescriptor?.use { pfd ->
                    PdfRenderer(pfd).close()
                }
            } catch (e: Exception) {
                // A PDF that PdfRenderer cannot open is treated as password-protected
                onPasswordNeeded(
                    true,
                    uri,
                    fileName,
                    mimeType,
                    processedData,
                )
                // Returning here keeps a PDF that failed the test out of the list. Only the
                // dialog's confirm button can add it.
                return
            }
        }

        // The limit is checked against the list as it stood when processFile was bound. If that
        // list is already full, the file is read and then dropped without notice.
        if (currentFiles.size < maxFiles) {
            val id = UUID.randomUUID().toString()
            // Images are labelled image/jpeg because compressImage re-encodes them as JPEG.
            val processedMime = if (mimeType.startsWith("image/")) "image/jpeg" else mimeType
            onFilesChange(
                listOf(
                    QuestionnaireFileInfo(
                        id = id,
                        fileUri = uri,
                        fileName = fileName,
                        mimeType = processedMime,
                        data = processedData,
                    ),
                ) + currentFiles,
            )
        }
    } catch (e: Exception) {
        // Unreadable files are skipped
    }
}
