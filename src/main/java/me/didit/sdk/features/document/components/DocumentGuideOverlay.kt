/*
 * Draws the document-capture camera guide: a dimmed full-screen layer with a rounded cutout shaped
 * to an ID-card or passport ratio, a border whose color follows the detection state, optional
 * corner brackets and an animated scan line, with a document preview animation laid over the
 * frame. Frame geometry is computed inside the Canvas draw pass, written into remembered float
 * state and reported through onGuideFrameChange. The preview reads that state, so it can appear
 * only after the first draw has sized the frame. drawOverlayWithCutout depends on the Canvas being
 * composited offscreen, so its Clear blend erases only the overlay layer.
 */
package me.didit.sdk.features.document.components

import android.graphics.RectF
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import me.didit.sdk.core.ml.DetectionState
import me.didit.sdk.ui.theme.DiditColors

/**
 * A closenessScore at or above this value turns a Detected border to the warning color; for
 * example, 0.6 qualifies and 0.59 does not unless hasProximityFeedback is set.
 */
private const val ALMOST_THERE_THRESHOLD = 0.6f

@Composable
internal fun DocumentGuideOverlay(
    isPassport: Boolean,
    isBackSide: Boolean = false,
    isCameraReady: Boolean = false,
    detectionState: DetectionState = DetectionState.Ready,
    closenessScore: Float = 0f,
    isScanning: Boolean = false,
    hasProximityFeedback: Boolean = false,
    autoDetectionEnabled: Boolean = true,
    onGuideFrameChange: ((RectF) -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // Ratios are width over height, so the frame height is derived as width divided by the chosen
    // ratio.
    val idCardRatio = 1.586f
    val passportRatio = 1.42f
    val guideRatio = if (isPassport) passportRatio else idCardRatio

    val horizontalPadding = 24.dp
    val cornerRadius = 12.dp
    val strokeWidth = 4.dp
    val cornerLength = 35.dp
    // Caps the frame width on wide screens, so the frame stops growing with the canvas past this
    // width.
    val maxWidth = 340.dp

    // Convert dp to pixels
    val density = LocalDensity.current
    val horizontalPaddingPx = with(density) { horizontalPadding.toPx() }
    val strokeWidthPx = with(density) { strokeWidth.toPx() }
    val cornerRadiusPx = with(density) { cornerRadius.toPx() }
    val cornerLengthPx = with(density) { cornerLength.toPx() }
    // Corner brackets are drawn 5dp thick, one dp more than the 4dp border stroke.
    val cornerWidthPx = with(density) { 5.dp.toPx() }
    val maxWidthPx = with(density) { maxWidth.toPx() }

    // State to track frame dimensions for preview
    var frameCenterXPx by remember { mutableFloatStateOf(0f) }
    // These start at zero and are written from the draw phase, so the first composition has no
    // frame size and the preview stays hidden until the canvas has drawn once.
    var frameCenterYPx by remember { mutableFloatStateOf(0f) }
    var frameWidthPx by remember { mutableFloatStateOf(0f) }
    var frameHeightPx by remember { mutableFloatStateOf(0f) }

    // Preview is 95% of the frame height, keeps the guide ratio and is centered on the frame
    val previewHeightPx = frameHeightPx * 0.95f
    // Example: a frame height of 590px gives a preview height of 560.5px and, at the ID ratio, a
    // width of about 889px; the offsets below subtract half of each from the frame center to
    // center it.
    val previewWidthPx = previewHeightPx * guideRatio
    val previewOffsetX = with(density) { (frameCenterXPx - previewWidthPx / 2).toDp() }
    val previewOffsetY = with(density) { (frameCenterYPx - previewHeightPx / 2).toDp() }

    // Only the Detected branch below reads this flag; the other states ignore closeness.
    val showWarning =
        (closenessScore >= ALMOST_THERE_THRESHOLD) || hasProximityFeedback

    // Border color based on detection state
    val borderColor = when (detectionState) {
        is DetectionState.NoDocument, is DetectionState.Loading,
        is DetectionState.Ready, is DetectionState.Error -> Color.White
        is DetectionState.Detected -> {
            // Warning color when close to good
            if (showWarning) DiditColors.warning else Color.White
        }
        is DetectionState.Aligned, is DetectionState.Scanning, is DetectionState.Captured -> DiditColors.success
    }

    // Scanning animation
    val infiniteTransition = rememberInfiniteTransition(label = "scanning")
    // Runs from 0 to 1 over 1500ms and then back, and repeats forever; its value is read inside
    // the draw lambda, so each animation frame triggers a redraw rather than a recomposition.
    val scanLineProgress = infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1500, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "scanLine"
    )

    // Children stack in order, so the preview animation is drawn above the canvas.
    Box(modifier = modifier.fillMaxSize()) {
        // Full-screen canvas with dark overlay and cutout
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
        ) {
            val canvasWidth = size.width
            val canvasHeight = size.height

            // Calculate frame dimensions
            val frameWidth = (canvasWidth - 2 * horizontalPaddingPx).coerceAtMost(maxWidthPx)
            val frameHeight = frameWidth / guideRatio
            val left = (canvasWidth - frameWidth) / 2
            val top = (canvasHeight - frameHeight) / 2
            val right = left + frameWidth
            val bottom = top + frameHeight

            // Store dimensions for preview animation
            frameCenterXPx = left + frameWidth / 2
            frameCenterYPx = top + frameHeight / 2
            frameWidthPx = frameWidth
            frameHeightPx = frameHeight
            onGuideFrameChange?.invoke(RectF(left, top, right, bottom))

            // Draw dark overlay with transparent cutout
            drawOverlayWithCutout(
                frameRect = Rect(left, top, right, bottom),
                cornerRadiusPx = cornerRadiusPx,
                overlayColor = Color.Black.copy(alpha = 0.5f)
            )

            // Draw border around the frame (changes color based on detection state)
            drawRoundRect(
                color = borderColor,
                topLeft = Offset(left, top),
                size = Size(frameWidth, frameHeight),
                cornerRadius = CornerRadius(cornerRadiusPx),
                style = Stroke(width = strokeWidthPx)
            )

            // Corner guides (only when auto-detection is enabled), inset into the frame
            if (autoDetectionEnabled) {
                // The rectangle is inset by 4dp on every side, so the brackets sit inside the
                // border stroke rather than on top of it.
                drawCornerGuides(
                    frameRect = Rect(
                        left = left + 4.dp.toPx(),
                        top = top + 4.dp.toPx(),
                        right = right - 4.dp.toPx(),
                        bottom = bottom - 4.dp.toPx()
                    ),
                    cornerLength = cornerLengthPx,
                    cornerWidth = cornerWidthPx,
                    cornerRadius = cornerRadiusPx,
                    color = borderColor
                )
            }

            // Scanning line
            if (isScanning) {
                val lineY = top + (frameHeight - 10) * scanLineProgress.value
                val lineHeight = 6.dp.toPx()

                // The gradient spans exactly left to right, so the line fades to transparent at
                // both frame edges and is brightest in the middle.
                drawRect(
                    brush = Brush.horizontalGradient(
                        colors = listOf(
                            Color.Transparent,
                            DiditColors.success.copy(alpha = 0.6f),
                            DiditColors.success,
                            DiditColors.success.copy(alpha = 0.6f),
                            Color.Transparent
                        ),
                        startX = left,
                        endX = right
                    ),
                    topLeft = Offset(left, lineY),
                    size = Size(frameWidth, lineHeight)
                )
            }
        }

        // Document preview animation placed over the guide frame
        if (frameWidthPx > 0 && previewWidthPx > 0) {
            // This guard is what hides the preview until the canvas has written a non-zero frame
            // size.
            DocumentPreviewAnimation(
                isPassport = isPassport,
                isBackSide = isBackSide,
                isCameraReady = isCameraReady,
                previewWidthPx = previewWidthPx,
                previewHeightPx = previewHeightPx,
                modifier = Modifier.offset(x = previewOffsetX, y = previewOffsetY)
            )
        }
    }
}

/**
 * Each corner gets two segments that start cornerRadius away from the corner point and end at
 * cornerLength, leaving the curved corner itself open; with a 12dp radius and a 35dp length, each
 * segment spans 23dp, plus round caps at both ends. Right and bottom coordinates are subtracted so
 * the segments run inward.
 */
private fun DrawScope.drawCornerGuides(
    frameRect: Rect,
    cornerLength: Float,
    cornerWidth: Float,
    cornerRadius: Float,
    color: Color
) {
    val left = frameRect.left
    val top = frameRect.top
    val right = frameRect.right
    val bottom = frameRect.bottom

    // Top-left corner
    drawLine(color, Offset(left + cornerRadius, top), Offset(left + cornerLength, top), cornerWidth, StrokeCap.Round)
    drawLine(color, Offset(left, top + cornerRadius), Offset(left, top + cornerLength), cornerWidth, StrokeCap.Round)

    // Top-right corner
    drawLine(color, Offset(right - cornerRadius, top), Offset(right - cornerLength, top), cornerWidth, StrokeCap.Round)
    drawLine(color, Offset(right, top + cornerRadius), Offset(right, top + cornerLength), cornerWidth, StrokeCap.Round)

    // Bottom-left corner
    drawLine(color, Offset(left + cornerRadius, bottom), Offset(left + cornerLength, bottom), cornerWidth, StrokeCap.Round)
    drawLine(color, Offset(left, bottom - cornerRadius), Offset(left, bottom - cornerLength), cornerWidth, StrokeCap.Round)

    // Bottom-right corner
    drawLine(color, Offset(right - cornerRadius, bottom), Offset(right - cornerLength, bottom), cornerWidth, StrokeCap.Round)
    drawLine(color, Offset(right, bottom - cornerRadius), Offset(right, bottom - cornerLength), cornerWidth, StrokeCap.Round)
}

/**
 * Draw the semi-transparent overlay with a rounded rectangle cutout.
 */
private fun DrawScope.drawOverlayWithCutout(
    frameRect: Rect,
    cornerRadiusPx: Float,
    overlayColor: Color
) {
    // 1. Full screen path with the frame (rounded rect) added
    val overlayPath = Path().apply {
        // The path covers the whole canvas plus the frame shape and is filled as one dark layer;
        // the cutout itself comes from step 3, where BlendMode.Clear sets the frame pixels of the
        // offscreen layer to transparent, so the content beneath the overlay shows through.
        addRect(Rect(0f, 0f, size.width, size.height))
        addRoundRect(
            RoundRect(
                rect = frameRect,
                cornerRadius = CornerRadius(cornerRadiusPx)
            )
        )
    }

    // 2. Draw the dark overlay
    drawPath(
        path = overlayPath,
        color = overlayColor
    )

    // 3. Clear the frame area out of the overlay
    drawRoundRect(
        color = Color.Transparent,
        topLeft = Offset(frameRect.left, frameRect.top),
        size = Size(frameRect.width, frameRect.height),
        cornerRadius = CornerRadius(cornerRadiusPx),
        blendMode = BlendMode.Clear
    )
}
