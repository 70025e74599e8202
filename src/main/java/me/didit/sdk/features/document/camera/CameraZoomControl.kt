/*
 * Draws a pill-shaped camera zoom selector and a fading overlay for a captured frame.
 * CameraZoomControl first resolves the active level's index; if that fails it draws nothing.
 * Otherwise it lays out one round button per level, with a white thumb that springs under the
 * active button, and sends taps through onZoomLevelChange. ZoomSnapshotOverlay draws a slightly
 * enlarged still image that fades with its snapshot's isVisible flag. The shared dp constants set
 * the geometry, so the thumb math and the pill width depend on them together.
 */
package me.didit.sdk.features.document.camera

import android.view.HapticFeedbackConstants
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.os.LocaleListCompat
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.max
import me.didit.sdk.R
import me.didit.sdk.ui.theme.DiditDimensions

private val zoomButtonDiameter = 28.dp
private val zoomButtonSpacing = 4.dp
private val thumbDiameter = 40.dp
/**
 * Using the button spacing as the edge padding makes the gap at each end match the gap between
 * buttons, which thumbOffsetX relies on.
 */
private val pillHorizontalPadding = zoomButtonSpacing
private val pillVerticalPadding = 2.dp
/**
 * 28 + 2 * 2 = 32dp.
 */
private val pillHeight = zoomButtonDiameter + pillVerticalPadding * 2

/**
 * Also used, at 70% alpha, as the colour of inactive labels.
 */
private val thumbColor = Color(0xFFFEFEFE)
private val activeLabelColor = Color(0xFF1A1A1A)

@Composable
internal fun CameraZoomControl(
    zoomLevels: List<Double>,
    activeZoomLevel: Double?,
    isEnabled: Boolean = true,
    isVisible: Boolean = true,
    onZoomLevelChange: (Double) -> Unit,
    modifier: Modifier = Modifier,
) {
    // When this returns -1, the early return also skips the animation states below. When the
    // control comes back, each animation starts at its current target instead of animating in.
    val activeIndex = selectableActiveZoomIndex(zoomLevels, activeZoomLevel)
    if (activeIndex < 0) return

    val contentDescriptionText = stringResource(R.string.general_camera_zoom)
    val visibilityAlpha by animateFloatAsState(
        targetValue = if (isVisible) 1f else 0f,
        animationSpec = tween(durationMillis = 300, easing = FastOutSlowInEasing),
        label = "zoomPillVisibility",
    )
    // Combined with the fade in the graphics layer. A visible but disabled pill draws at 0.5, or
    // 0.25 halfway through a fade.
    val disabledAlpha = if (isEnabled) 1f else 0.5f
    val animatedThumbOffset by animateDpAsState(
        targetValue = thumbOffsetX(activeIndex = activeIndex),
        animationSpec = thumbSpring,
        label = "zoomThumbOffset",
    )
    // Takes the first locale in the configuration and falls back to the JVM default. The formatter
    // is rebuilt only when that locale changes.
    val locale = LocaleListCompat.wrap(LocalConfiguration.current.locales)[0] ?: Locale.getDefault()
    val formatter = remember(locale) {
        NumberFormat.getInstance(locale).apply {
            // Drops trailing zeros, so 2.0 shows as "2" and 0.5 shows as "0.5", or "0,5" where
            // comma decimals are used.
            maximumFractionDigits = 1
        }
    }
    // Buttons, plus padding at both ends, plus the gaps between buttons. Three levels give 28 * 3
    // + 4 * 2 + 4 * 2 = 100dp.
    val pillWidth = zoomButtonDiameter * zoomLevels.size + pillHorizontalPadding * 2 + zoomButtonSpacing * (zoomLevels.size - 1)

    Box(
        modifier = modifier
            .width(width = pillWidth)
            .height(height = pillHeight),
    ) {
        Box(
            modifier = Modifier
                .size(width = pillWidth, height = thumbDiameter)
                .graphicsLayer { alpha = visibilityAlpha * disabledAlpha }
                .semantics { contentDescription = contentDescriptionText },
        ) {
            Box(
                modifier = Modifier
                    .align(alignment = Alignment.Center)
                    .size(width = pillWidth, height = pillHeight)
                    .background(
                        color = Color.Black.copy(alpha = 0.4f),
                        shape = CircleShape,
                    ),
            )
            // The thumb is a sibling of the Row, not a child of a button. Only its x offset moves,
            // so a change of level slides it instead of redrawing it elsewhere.
            Box(
                modifier = Modifier
                    .align(alignment = Alignment.CenterStart)
                    .offset(x = animatedThumbOffset)
                    .size(size = thumbDiameter)
                    .drawBehind {
                        thumbShadowLayer(
                            offsetY = 4.dp.toPx(),
                            blur = 6.dp.toPx(),
                            spread = (-1).dp.toPx(),
                        )
                        thumbShadowLayer(
                            offsetY = 2.dp.toPx(),
                            blur = 4.dp.toPx(),
                            spread = (-2).dp.toPx(),
                        )
                    }
                    .background(
                        color = thumbColor,
                        shape = CircleShape,
                    ),
            )
            Row(
                modifier = Modifier.align(alignment = Alignment.Center),
                horizontalArrangement = Arrangement.spacedBy(space = zoomButtonSpacing),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // isActive uses exact Double equality, the same test indexOf uses. Buttons also
                // stay disabled while the pill is hidden, so a faded-out pill cannot be tapped.
                zoomLevels.forEach { level ->
                    ZoomLevelButton(
                        label = formatter.format(level),
                        isActive = level == activeZoomLevel,
                        isEnabled = isEnabled && isVisible,
                        onClick = { onZoomLevelChange(level) },
                    )
                }
            }
        }
    }
}

@Composable
internal fun ZoomSnapshotOverlay(
    snapshot: ZoomSnapshot?,
    modifier: Modifier = Modifier,
) {
    // A null snapshot draws nothing. A fade-out therefore only plays while the snapshot stays
    // non-null with isVisible set to false.
    snapshot?.let { activeSnapshot ->
        val visibilityAlpha by animateFloatAsState(
            targetValue = if (activeSnapshot.isVisible) 1f else 0f,
            animationSpec = tween(durationMillis = 200, easing = snapshotFadeEasing),
            label = "zoomSnapshotVisibility",
        )
        // Keyed on the bitmap, so the conversion runs again only when a different bitmap arrives,
        // not on each alpha frame.
        val bitmap = remember(activeSnapshot.bitmap) {
            activeSnapshot.bitmap.asImageBitmap()
        }

        Image(
            modifier = modifier
                .fillMaxSize()
                .graphicsLayer {
                    // Scaling happens around the layer's default centre pivot, enlarging the
                    // fitted image by 5% on every side.
                    scaleX = SNAPSHOT_OVERSCAN_SCALE
                    scaleY = SNAPSHOT_OVERSCAN_SCALE
                    alpha = visibilityAlpha
                },
            bitmap = bitmap,
            contentDescription = null,
            contentScale = ContentScale.Fit,
        )
    }
}

private const val SNAPSHOT_OVERSCAN_SCALE = 1.05f

/**
 * Starts slowly and settles gently at the end, with control points (0, 0) and (0.2, 1).
 */
private val snapshotFadeEasing = CubicBezierEasing(
    a = 0f,
    b = 0f,
    c = 0.2f,
    d = 1f,
)

private val thumbShadowColor = Color.Black.copy(alpha = 0.10f)

/**
 * A damping ratio below 1 lets the thumb overshoot slightly before it settles on its target.
 */
private val thumbSpring = spring<Dp>(
    dampingRatio = 0.85f,
    stiffness = 500f,
)

/**
 * Vertical spacing to put around the zoom pill: spacingXS above and spacingSM below.
 */
fun Modifier.cameraZoomPillSpacing(): Modifier = padding(
    top = DiditDimensions.spacingXS,
    bottom = DiditDimensions.spacingSM,
)

internal fun selectableActiveZoomIndex(
    zoomLevels: List<Double>,
    activeZoomLevel: Double?,
): Int {
    // A single level gives nothing to choose, so the control hides. A null level, or a level not
    // in the list, also gives -1. With duplicate levels, the first one wins.
    if (zoomLevels.size < 2 || activeZoomLevel == null) return -1

    return zoomLevels.indexOf(element = activeZoomLevel)
}

/**
 * Centres the thumb on button i: the button centre is at 4 + 32i + 14, and subtracting the thumb
 * radius of 20 gives 32i - 2. Index 0 gives -2dp and index 1 gives 30dp.
 */
private fun thumbOffsetX(activeIndex: Int): Dp = (zoomButtonSpacing + zoomButtonDiameter) * activeIndex + pillHorizontalPadding + zoomButtonDiameter / 2 - thumbDiameter / 2

@Composable
private fun ZoomLevelButton(
    label: String,
    isActive: Boolean,
    isEnabled: Boolean,
    onClick: () -> Unit,
) {
    // Captured here so the click lambda can play haptic feedback on this view.
    val view = LocalView.current
    val labelColor by animateColorAsState(
        targetValue = if (isActive) activeLabelColor else thumbColor.copy(alpha = 0.7f),
        animationSpec = tween(durationMillis = 200, easing = FastOutSlowInEasing),
        label = "zoomLabelColor",
    )

    // There is no ripple. Tapping the active button returns early, with no haptic tick and no
    // callback.
    Box(
        modifier = Modifier
            .size(size = zoomButtonDiameter)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = isEnabled,
                onClick = {
                    if (isActive) return@clickable

                    view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                    onClick()
                },
            )
            .semantics { selected = isActive },
        contentAlignment = Alignment.Center,
    ) {
        // Only the active label gains the "x" suffix and the larger 12sp size, so "2" becomes
        // "2x".
        Text(
            text = if (isActive) "${label}x" else label,
            color = labelColor,
            style = TextStyle(
                fontSize = if (isActive) 12.sp else 10.sp,
                fontWeight = FontWeight.Bold,
            ),
        )
    }
}

// Solid up to the spread radius, then fades to transparent over the blur distance.
private fun DrawScope.thumbShadowLayer(
    offsetY: Float,
    blur: Float,
    spread: Float,
) {
    // Shifting the centre down by offsetY makes the shadow show mostly below the thumb.
    val center = Offset(
        x = size.width / 2f,
        y = size.height / 2f + offsetY,
    )
    // center.x is half the thumb width, so this is the thumb radius plus spread, held at zero or
    // more. A 40dp thumb with spread -1 gives 19dp.
    val spreadTarget = max(a = center.x + spread, b = 0f)
    val radius = spreadTarget + blur

    // The gradient radius equals the drawn circle's radius, so the last stop is transparent at its
    // edge. For the first layer, 19 + 6 = 25dp and the solid stop is at 0.76.
    drawCircle(
        brush = Brush.radialGradient(
            colorStops = arrayOf(
                0f to thumbShadowColor,
                (spreadTarget / radius) to thumbShadowColor,
                1f to thumbShadowColor.copy(alpha = 0f),
            ),
            center = center,
            radius = radius,
        ),
        radius = radius,
        center = center,
    )
}
