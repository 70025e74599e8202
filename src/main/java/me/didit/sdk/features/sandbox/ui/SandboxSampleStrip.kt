/*
 * Renders sandbox-only strips of tappable sample document images. Both public composables draw
 * nothing unless the SDK has session step data flagged as sandbox. The document strip gets its
 * samples from SandboxSampleDocuments, based on the allowed documents, the expected types, the
 * chosen country, the chosen type and the side. The single strip shows one image supplied by the
 * caller. Both put their cards into the shared titled row, where cards and spacers share equal
 * weights.
 */
package me.didit.sdk.features.sandbox.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.features.sandbox.SandboxSampleDocument
import me.didit.sdk.features.sandbox.SandboxSampleDocuments
import me.didit.sdk.models.DocumentType
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

import java.util.Locale

@Composable
fun SandboxDocumentSampleStrip(
    selectedCountryCode: String?,
    selectedDocumentType: DocumentType?,
    isBackSide: Boolean,
    enabled: Boolean,
    onSampleSelected: (SandboxSampleDocument) -> Unit,
    modifier: Modifier = Modifier,
) {
    // With no session step data the strip renders nothing, the same as a non-sandbox session.
    val stepData = DiditSdk.sessionStepData ?: return
    if (!stepData.isSandbox) {
        return
    }
    // The matching rules live in SandboxSampleDocuments. An empty result hides the whole section,
    // title included, because the check below returns before SandboxSampleSection is reached.
    val availableSamples = SandboxSampleDocuments.availableSamples(
        stepData.documentsAllowed,
        stepData.expectedDocumentTypes,
        selectedCountryCode,
        selectedDocumentType,
        isBackSide,
    )
    if (availableSamples.isEmpty()) {
        return
    }
    SandboxSampleSection(modifier = modifier) {
        // On the back side a sample shows backRes if it has one. A sample with no back image still
        // shows its frontRes.
        availableSamples.forEach { sample ->
            SandboxSampleCard(
                imageRes = if (isBackSide && sample.backRes != null) sample.backRes else sample.frontRes,
                label = stringResource(sample.documentType.getStringResId()),
                enabled = enabled,
                onClick = { onSampleSelected(sample) },
                modifier = Modifier.weight(1f),
            )
        }
        // Pad the row so it always holds three equal slots.
        repeat(3 - availableSamples.size) {
            // With two samples, one spacer is added, so each card takes a third of the row minus
            // spacing. With three or more samples, repeat gets zero or a negative count and adds
            // nothing.
            Spacer(modifier = Modifier.weight(1f))
        }
    }
}

@Composable
fun SandboxSingleSampleStrip(
    imageRes: Int,
    labelResId: Int,
    enabled: Boolean,
    onSampleSelected: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // There is no sample lookup here. Only null step data or a non-sandbox session hides this
    // strip.
    val stepData = DiditSdk.sessionStepData
    if (stepData == null || !stepData.isSandbox) {
        return
    }
    SandboxSampleSection(modifier = modifier) {
        SandboxSampleCard(
            imageRes = imageRes,
            label = stringResource(labelResId),
            enabled = enabled,
            onClick = onSampleSelected,
            modifier = Modifier.weight(1f),
        )
        // Two spacers hold the single card to a third of the width, the same card size as a full
        // three-sample strip.
        repeat(2) {
            Spacer(modifier = Modifier.weight(1f))
        }
    }
}

@Composable
private fun SandboxSampleSection(
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    // The caller's modifier applies to this outer column, and the row inside always fills its
    // width.
    Column(
        modifier = modifier.fillMaxWidth(),
    ) {
        // Locale.ROOT makes the uppercasing independent of the device language.
        Text(
            text = stringResource(R.string.sandbox_sample_document_title).uppercase(Locale.ROOT),
            style = DiditTypography.smallCaption,
            color = ThemeManager.surface1,
        )
        Spacer(modifier = Modifier.height(DiditDimensions.spacingXS))
        // The content lambda runs in RowScope, which is what lets the cards and spacers use
        // Modifier.weight.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
            verticalAlignment = Alignment.Top,
            content = content,
        )
    }
}

@Composable
private fun SandboxSampleCard(
    imageRes: Int,
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // When enabled is false the card is still drawn, but clicks are ignored and it is dimmed to
    // 60% opacity.
    Column(
        modifier = modifier
            .clickable(enabled = enabled, onClick = onClick)
            .alpha(if (enabled) 1f else 0.6f),
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingXXS),
    ) {
        // The frame is a fixed 4:3 box with Fit scaling, so images of other shapes are letterboxed
        // on the surface2 background instead of being cropped.
        Image(
            painter = painterResource(imageRes),
            contentDescription = label,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(4f / 3f)
                .clip(RoundedCornerShape(8))
                .background(ThemeManager.surface2),
            contentScale = ContentScale.Fit,
        )
        // The label doubles as the image's content description. It is kept to one line with an
        // ellipsis so all cards stay the same height.
        Text(
            text = label,
            style = DiditTypography.smallCaption.copy(fontSize = 14.sp),
            color = ThemeManager.secondary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
