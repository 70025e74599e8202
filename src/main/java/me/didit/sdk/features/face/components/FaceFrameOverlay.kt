/*
 * Draws a full-screen face-capture overlay with three layers. The first is a faint scrim with an
 * oval hole cut out of it. The second is an animated coloured outline that traces the same oval.
 * The third is a bottom-aligned column holding the instruction text, optional zoom pills and a row
 * with a camera-switch slot and a capture button. The oval's size and centre are worked out from
 * the constraints on each layout pass and converted to pixels once, so the scrim and outline
 * layers always draw identical ovals. The only state kept here is the border-colour animation;
 * everything else comes from the parameters.
 */
package me.didit.sdk.features.face.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import me.didit.sdk.features.document.camera.CameraZoomControl
import me.didit.sdk.features.document.camera.cameraZoomPillSpacing
import me.didit.sdk.features.document.camera.selectableActiveZoomIndex
import me.didit.sdk.R
import me.didit.sdk.features.face.models.FaceFramingState
import me.didit.sdk.ui.theme.DiditColors
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * framingState may be null; null matches none of the checks below and gets the neutral colour. A
 * null onCapture leaves the button visible, but tapping it does nothing. A null onZoomLevelChange
 * hides the zoom control.
 */
@Composable
fun FaceFrameOverlay(
    instruction: String,
    framingState: FaceFramingState? = FaceFramingState.SEARCHING,
    isSuccess: Boolean = false,
    showCameraButton: Boolean = true,
    @Suppress("UNUSED_PARAMETER") privacyModeEnabled: Boolean = false,
    zoomLevels: List<Double> = emptyList(),
    activeZoomLevel: Double? = null,
    isZoomEnabled: Boolean = true,
    onZoomLevelChange: ((Double) -> Unit)? = null,
    cameraSwitchContent: (@Composable () -> Unit)? = null,
    onCapture: (() -> Unit)? = null
) {
    // Success wins over ADJUST: isSuccess true with an ADJUST state still shows the success
    // colour. Every other state, including SEARCHING and null, falls through to the translucent
    // theme background.
    val borderColor = if (isSuccess || framingState == FaceFramingState.CAPTURING || framingState == FaceFramingState.SUCCESS) {
        DiditColors.success
    } else if (framingState == FaceFramingState.ADJUST) {
        DiditColors.warning
    } else {
        ThemeManager.background.copy(alpha = 0.6f)
    }

    // Each change of target colour is tweened over 200 ms instead of switching instantly.
    val animatedBorderColor by animateColorAsState(
        targetValue = borderColor,
        animationSpec = tween(200),
        label = "alignment"
    )

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // The bounds are read as raw dp floats, so the oval maths below stays in dp until the
        // pixel conversion.
        val screenWidth = maxWidth.value
        val availableHeight = maxHeight.value

        // Taller than wide: size the oval from the width, otherwise from the height
        val (currentOvalWidth, currentOvalHeight) = if (availableHeight > screenWidth) {
            // Portrait example: a 360x640 dp screen gives width 0.64*360 = 230.4 and height
            // 230.4/0.79 ≈ 291.6 dp.
            val ovalWidthVal = 0.64f * screenWidth
            ovalWidthVal to ovalWidthVal / 0.79f
        } else {
            // Landscape example: an 800x360 dp screen gives height 0.64*360 = 230.4 and width
            // 0.74*230.4 ≈ 170.5 dp.
            val ovalHeightVal = availableHeight * 0.64f
            0.74f * ovalHeightVal to ovalHeightVal
        }

        val ovalCenterX = screenWidth / 2
        // The centre is lifted 32 dp above the vertical middle; with 640 dp available it sits at y
        // = 288 dp.
        val ovalCenterY = availableHeight / 2 - 32
        val borderThickness = 10.dp
        val density = LocalDensity.current
        // DrawScope works in pixels, so every dp value is converted here. The draw lambdas then
        // capture plain floats.
        val ovalWidthPx = with(density) { currentOvalWidth.dp.toPx() }
        val ovalHeightPx = with(density) { currentOvalHeight.dp.toPx() }
        val ovalCenterXPx = with(density) { ovalCenterX.dp.toPx() }
        val ovalCenterYPx = with(density) { ovalCenterY.dp.toPx() }
        val borderWidthPx = with(density) { borderThickness.toPx() }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // Offscreen compositing renders this box into its own buffer. That way
                    // BlendMode.Clear erases only this layer's scrim pixels and leaves whatever
                    // lies underneath visible through the hole.
                    compositingStrategy = CompositingStrategy.Offscreen
                }
                .drawWithContent {
                    // The scrim covers the whole box at 10% black before the oval is cleared from
                    // it.
                    drawRect(color = Color.Black.copy(alpha = 0.1f))
                    // Clear the oval out of the scrim
                    drawOval(
                        color = Color.Black,
                        topLeft = Offset(
                            ovalCenterXPx - ovalWidthPx / 2f,
                            ovalCenterYPx - ovalHeightPx / 2f
                        ),
                        size = Size(ovalWidthPx, ovalHeightPx),
                        blendMode = BlendMode.Clear
                    )
                }
        )
        // The outline is drawn in a separate, normally composited layer. A stroke is centred on
        // the oval's edge, so half of its 10 dp width lies inside the cleared hole and half over
        // the scrim.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .drawWithContent {
                    drawOval(
                        color = animatedBorderColor,
                        topLeft = Offset(
                            ovalCenterXPx - ovalWidthPx / 2f,
                            ovalCenterYPx - ovalHeightPx / 2f
                        ),
                        size = Size(ovalWidthPx, ovalHeightPx),
                        style = Stroke(width = borderWidthPx)
                    )
                }
        )
        // Arrangement.Bottom packs the children against the bottom edge. systemBarsPadding keeps
        // them clear of the system bars.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .systemBarsPadding()
                .padding(bottom = DiditDimensions.spacingMD),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Bottom
        ) {
            // The instruction is hidden on success. The spacers below stay, so the controls do not
            // shift vertically.
            if (!isSuccess) {
                Text(
                    text = instruction,
                    color = Color.White,
                    style = DiditTypography.headline,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .padding(horizontal = DiditDimensions.spacingXL)
                        .background(Color.Black.copy(alpha = 0.1f), RoundedCornerShape(12.dp))
                        .padding(
                            horizontal = DiditDimensions.spacingXL,
                            vertical = DiditDimensions.spacingMD
                        )
                )
            }
            Spacer(Modifier.height(DiditDimensions.spacingLG))
            // The zoom control appears only when a callback exists and selectableActiveZoomIndex
            // returns a non-negative index for the given levels and active level. Its trailing
            // spacer is added only in that case.
            if (onZoomLevelChange != null && selectableActiveZoomIndex(zoomLevels, activeZoomLevel) >= 0) {
                CameraZoomControl(
                    zoomLevels,
                    activeZoomLevel,
                    isZoomEnabled,
                    !isSuccess,
                    onZoomLevelChange,
                    Modifier.cameraZoomPillSpacing()
                )
                Spacer(Modifier.height(DiditDimensions.spacingLG))
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = DiditDimensions.spacingLG),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // This 44 dp slot is always laid out, even when cameraSwitchContent is null. It is
                // mirrored by the 44 dp spacer at the row's end, so the two equal weights keep the
                // capture button centred.
                Box(
                    modifier = Modifier.size(44.dp),
                    contentAlignment = Alignment.Center
                ) {
                    cameraSwitchContent?.invoke()
                }
                Spacer(Modifier.weight(1f))
                // The capture button shows only when allowed and not yet successful.
                if (showCameraButton && !isSuccess) {
                    IconButton(
                        onClick = { onCapture?.invoke() },
                        modifier = Modifier
                            .size(64.dp)
                            .shadow(8.dp, CircleShape)
                            .clip(CircleShape)
                            .background(Color.White)
                    ) {
                        Icon(
                            painter = painterResource(
                                R.drawable.ic_viewfinder
                            ),
                            contentDescription = "Capture",
                            tint = Color.Black,
                            modifier = Modifier.size(31.dp)
                        )
                    }
                } else {
                    // A spacer the same size as the button keeps the row height and centring
                    // unchanged when the button is hidden.
                    Spacer(Modifier.size(64.dp))
                }
                Spacer(Modifier.weight(1f))
                Spacer(Modifier.width(44.dp))
            }
            // This fixed 50 dp gap under the row is added on top of the column's bottom padding.
            Spacer(Modifier.height(50.dp))
        }
    }
}
