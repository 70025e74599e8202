/*
 * Shows a short animated hint of the document to capture over the camera area, then removes
 * itself. The public composable converts the pixel size to dp, keeps four Animatable values and a
 * visibility flag, and runs one timed sequence once the camera is ready. On each frame it passes
 * the current animated values to one of two private drawing helpers, or draws a plain front image.
 * The helpers hold no state: they only map an angle and alpha to which image is drawn and how it
 * is rotated.
 */
package me.didit.sdk.features.document.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import me.didit.sdk.R

/**
 * Animated document preview:
 * - ID Card front: shows briefly then fades
 * - ID Card back: flips from front to back then fades
 * - Passport: cover opens, then shows details page
 *
 * @param isPassport Whether document is passport
 * @param isBackSide Whether showing back side
 * @param isCameraReady Whether camera preview is active
 * @param previewWidthPx Width of camera area in pixels
 * @param previewHeightPx Height of camera area in pixels
 */
@Composable
fun DocumentPreviewAnimation(
    isPassport: Boolean,
    isBackSide: Boolean,
    isCameraReady: Boolean,
    previewWidthPx: Float,
    previewHeightPx: Float,
    modifier: Modifier = Modifier,
) {
    // Converts the camera area from pixels to dp, so 1080 px at density 3.0 becomes 360 dp.
    val density = LocalDensity.current
    val previewWidthDp = with(density) { previewWidthPx.toDp() }
    val previewHeightDp = with(density) { previewHeightPx.toDp() }

    // State
    var showPreview by remember { mutableStateOf(true) }

    // Animations
    val flipAngle = remember { Animatable(0f) }
    val passportCoverAngle = remember { Animatable(0f) }
    val passportContentAlpha = remember { Animatable(0f) }
    val previewAlpha = remember { Animatable(1f) }

    // Scales the graphicsLayer camera distance with screen density, giving 36 at density 3.0, so
    // rotations look alike on different screens.
    val decoreMultiplier = density.density * 12f

    // Keyed only on isCameraReady, so a change in that flag cancels a running sequence and starts
    // a new one. Changes to isPassport or isBackSide do not restart it.
    LaunchedEffect(isCameraReady) {
        // Once the preview has faded and showPreview is false, toggling the camera flag never
        // replays the animation.
        if (!isCameraReady || !showPreview) return@LaunchedEffect

        // Brief initial delay
        delay(100)

        // Show for 1 second
        delay(1000)

        // The passport path runs 100 + 1000 + 800 + 1000 + 600 = 3500 ms in total. The cover
        // rotation runs in a child coroutine, so it overlaps the content fade that follows.
        if (isPassport) {
            // Passport: fold cover open to reveal the details page.
            launch { passportCoverAngle.animateTo(180f, tween(800, easing = LinearEasing)) }
            // Under linear easing over 800 ms, the cover reaches 90° after 400 ms, which is when
            // PassportPreview stops drawing it. The details page fades in from that point and ends
            // with the cover at 180°.
            delay(400)
            passportContentAlpha.animateTo(1f, tween(400, easing = LinearEasing))
            delay(1000)

            previewAlpha.animateTo(0f, tween(600, easing = LinearEasing))
            // Clearing the flag only after the fade finishes keeps the fade visible. Clearing it
            // earlier would cut the preview off mid-fade.
            showPreview = false
        } else if (isBackSide) {
            // Animate flip
            flipAngle.animateTo(180f, tween(800, easing = LinearEasing))
            // The back-side path totals 100 + 1000 + 800 + 500 + 600 = 3000 ms, holding the back
            // face for 500 ms before the fade.
            delay(500)

            // Fade out
            previewAlpha.animateTo(0f, tween(600, easing = LinearEasing))
            showPreview = false
        } else {
            // Just fade out
            previewAlpha.animateTo(0f, tween(600, easing = LinearEasing))
            showPreview = false
        }
    }

    // After the sequence ends, the composable emits nothing, although the Animatables keep their
    // final values.
    if (!showPreview) return

    Box(
        modifier = modifier
            .size(previewWidthDp, previewHeightDp)
            .alpha(previewAlpha.value),
        contentAlignment = Alignment.Center,
    ) {
        // isPassport is checked first, so a passport with isBackSide true still shows the cover
        // animation.
        when {
            isPassport -> PassportPreview(
                coverAngle = passportCoverAngle.value,
                contentAlpha = passportContentAlpha.value,
                widthDp = previewWidthDp,
                heightDp = previewHeightDp,
                cameraDistance = decoreMultiplier,
            )

            isBackSide -> IdCardFlipPreview(
                flipAngle = flipAngle.value,
                widthDp = previewWidthDp,
                heightDp = previewHeightDp,
                cameraDistance = decoreMultiplier,
            )

            else -> Image(
                painter = painterResource(R.drawable.ic_id_card_front),
                contentDescription = null,
                modifier = Modifier.size(previewWidthDp, previewHeightDp),
                contentScale = ContentScale.Fit,
            )
        }
    }
}

/**
 * Draws exactly one face at a time. The front rotates by the flip angle while it is below 90°, and
 * the back is drawn at flipAngle + 180°. At 90° the back sits at 270° and is edge-on, and at 180°
 * it reaches 360° and faces the viewer.
 */
@Composable
private fun IdCardFlipPreview(
    flipAngle: Float,
    widthDp: Dp,
    heightDp: Dp,
    cameraDistance: Float,
) {
    Box(
        modifier = Modifier.size(widthDp, heightDp),
        contentAlignment = Alignment.Center,
    ) {
        // Front side (visible when 0-89°)
        if (flipAngle < 90f) {
            Image(
                painter = painterResource(R.drawable.ic_id_card_front),
                contentDescription = null,
                modifier = Modifier
                    .size(widthDp, heightDp)
                    .graphicsLayer {
                        rotationY = flipAngle
                        this.cameraDistance = cameraDistance
                    },
                contentScale = ContentScale.Fit,
            )
        }

        // Back side (visible when 90-180°)
        if (flipAngle >= 90f) {
            Image(
                painter = painterResource(R.drawable.ic_id_card_back),
                contentDescription = null,
                modifier = Modifier
                    .size(widthDp, heightDp)
                    .graphicsLayer {
                        rotationY = flipAngle + 180f
                        this.cameraDistance = cameraDistance
                    },
                contentScale = ContentScale.Fit,
            )
        }
    }
}

/**
 * The details page is always drawn underneath with the given alpha. The cover is drawn on top only
 * while its angle is below 90°, so the second half of its 180° rotation shows no cover at all.
 */
@Composable
private fun PassportPreview(
    coverAngle: Float,
    contentAlpha: Float,
    widthDp: Dp,
    heightDp: Dp,
    cameraDistance: Float,
) {
    Box(
        modifier = Modifier.size(widthDp, heightDp),
        contentAlignment = Alignment.Center,
    ) {
        // Details page, revealed as the cover folds open.
        Image(
            painter = painterResource(R.drawable.ic_passport_content),
            contentDescription = null,
            modifier = Modifier
                .size(widthDp, heightDp)
                .alpha(contentAlpha),
            contentScale = ContentScale.Fit,
        )

        // Book cover, hinged at the top and folded upward to 180°.
        if (coverAngle < 90f) {
            Image(
                painter = painterResource(R.drawable.ic_passport_cover),
                contentDescription = null,
                modifier = Modifier
                    .size(widthDp, heightDp)
                    .graphicsLayer {
                        rotationX = coverAngle
                        // Sets the pivot to the top-centre, so the cover swings about its top edge
                        // instead of its middle.
                        transformOrigin = TransformOrigin(0.5f, 0f)
                        this.cameraDistance = cameraDistance
                    },
                contentScale = ContentScale.Fit,
            )
        }
    }
}
