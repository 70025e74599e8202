/*
 * Draws a rounded card in one of three states: a picked image, the icon of a picked file type, or
 * an empty prompt. An upload spinner or a remove button is layered over it. The card reads only
 * the last alias of each input group. The default chain means a caller may pass any one name in a
 * group, but passing two of them lets the later one win. Taps open the picker only in the empty,
 * idle state, and removing a file goes through the remove button, which calls onClearSelection.
 */
package me.didit.sdk.features.document.components

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Card that invites the user to pick a file and, once one is picked, previews it (the image, or
 * the icon of its file type) with a remove button.
 *
 * The flows that use it name the same inputs differently, so each input has several names; the
 * last name of each group is the one the card reads, and it defaults to the names before it.
 */
@Composable
fun DocumentUploadCard(
    title: String,
    subtitle: String = "",
    chooseFromDeviceTitle: String = subtitle,
    allowedTypes: String = "",
    hint: String = allowedTypes,
    supportedTypesText: String = hint,
    bitmap: Bitmap? = null,
    image: Bitmap? = bitmap,
    selectedImage: Bitmap? = image,
    category: FileTypeCategory? = null,
    fileType: FileTypeCategory? = category,
    selectedFileType: FileTypeCategory? = fileType,
    loading: Boolean = false,
    isLoading: Boolean = loading,
    isUploading: Boolean = isLoading,
    onClick: () -> Unit = {},
    onShowFileTypePicker: () -> Unit = onClick,
    onRemove: () -> Unit = {},
    onClearSelection: () -> Unit = onRemove,
    modifier: Modifier = Modifier
) {
    // The same shape is used for clip, background and border, so the fill, the outline and the
    // clipped content share one corner radius.
    val shape = RoundedCornerShape(ThemeManager.radiusPanel)
    // True when either an image or a file type is picked; this choice decides whether the picker
    // is enabled and whether the remove button shows.
    val hasSelection = selectedImage != null || selectedFileType != null
    Box(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 160.dp)
            .clip(shape)
            .background(ThemeManager.surface2, shape)
            .border(1.dp, ThemeManager.pillText.copy(alpha = 0.2f), shape)
            // A picked file is replaced by removing it first, so the card only opens the picker
            // while it is empty and idle.
            .clickable(enabled = !hasSelection && !isUploading, onClick = onShowFileTypePicker),
        contentAlignment = Alignment.Center
    ) {
        // Branches are tried in order, so when both an image and a file type are given, only the
        // image is shown.
        when {
            // The image is cropped to fill the card's width at a fixed 200 dp height.
            selectedImage != null -> Image(
                bitmap = selectedImage.asImageBitmap(),
                contentDescription = title,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxWidth().height(200.dp)
            )
            // The file type is shown only by the icon from its iconResId, with the card title as
            // its accessibility description.
            selectedFileType != null -> Icon(
                painter = painterResource(selectedFileType.iconResId),
                contentDescription = title,
                modifier = Modifier.size(DiditDimensions.documentIconSize),
                tint = ThemeManager.pillText
            )
            else -> Column(
                modifier = Modifier.padding(DiditDimensions.spacingLG),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Decorative, so it has no content description: the title text below says what the
                // card is for.
                Icon(
                    painter = painterResource(R.drawable.ic_document_upload),
                    contentDescription = null,
                    modifier = Modifier.size(DiditDimensions.documentIconSize),
                    tint = ThemeManager.pillText
                )
                Spacer(Modifier.height(DiditDimensions.spacingMD))
                Text(title, style = DiditTypography.headline, color = ThemeManager.primary, textAlign = TextAlign.Center)
                // An empty string hides this line together with its spacer. With the defaults, an
                // empty subtitle leaves chooseFromDeviceTitle empty, so the line is skipped.
                if (chooseFromDeviceTitle.isNotEmpty()) {
                    Spacer(Modifier.height(DiditDimensions.spacingXS))
                    Text(chooseFromDeviceTitle, style = DiditTypography.body, color = ThemeManager.secondary, textAlign = TextAlign.Center)
                }
                // Same rule as above: supportedTypesText falls back through hint to allowedTypes,
                // and it is hidden only if the whole chain is empty.
                if (supportedTypesText.isNotEmpty()) {
                    Spacer(Modifier.height(DiditDimensions.spacingXS))
                    Text(supportedTypesText, style = DiditTypography.caption, color = ThemeManager.secondary, textAlign = TextAlign.Center)
                }
            }
        }

        // During an upload the spinner is drawn over the content and the remove button is left
        // out, so a selection cannot be cleared mid-upload.
        if (isUploading) {
            CircularProgressIndicator(color = ThemeManager.primary)
        } else if (hasSelection) {
            // Aligned to the top-end corner over the preview, with a circular surface background
            // so it stays visible on top of an image.
            IconButton(
                onClick = onClearSelection,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(DiditDimensions.spacingSM)
                    .background(ThemeManager.surface1, CircleShape)
            ) {
                // Its label comes from a string resource, so screen readers announce it in the
                // app's language.
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = stringResource(R.string.common_remove),
                    tint = ThemeManager.pillText
                )
            }
        }
    }
}
