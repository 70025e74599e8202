package me.didit.sdk.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import coil.compose.SubcomposeAsyncImage
import me.didit.sdk.R
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Brand logo component.
 *
 * Web resource: [ThemeManager.logoUrl]. When the URL is absent (or fails to load),
 * the bundled Didit fallback is rendered, tinted with [ThemeManager.surface1], or the
 * colored Didit lockup when [coloredFallback] is set.
 *
 * The height is pinned and the width follows the image's aspect ratio.
 */
@Composable
public fun AppLogo(
    modifier: Modifier = Modifier,
    height: Dp = DiditDimensions.logoHeightLarge,
    coloredFallback: Boolean = false,
) {
    val logoUrl = ThemeManager.logoUrl
    val logoColor = ThemeManager.surface1

    if (logoUrl != null) {
        // The loading slot is empty, so nothing shows until the load ends. A failed load falls
        // back to the same logo as a null URL.
        SubcomposeAsyncImage(
            model = logoUrl,
            contentDescription = "Logo",
            imageLoader = LogoImageLoader.get(LocalContext.current),
            modifier = modifier.height(height),
            loading = {},
            error = { LogoFallback(height, coloredFallback, logoColor) },
            contentScale = ContentScale.Fit,
        )
    } else {
        LogoFallback(height, coloredFallback, logoColor, modifier)
    }
}

/**
 * Small Didit logo for sheets and confirmation dialogs. Same branching as [AppLogo].
 */
@Composable
public fun AppLogoSmall(modifier: Modifier = Modifier) {
    // coloredFallback keeps its default of false, so the small logo's fallback is always the
    // tinted bundled logo.
    AppLogo(
        modifier = modifier,
        height = DiditDimensions.logoHeightSmall,
    )
}

/**
 * Color stops of the Didit ring gradient, swept around the monogram in [DiditColoredLogo].
 */
private val diditRingGradient: Array<Pair<Float, Color>> = arrayOf(
    0.000f to Color(0xFF3458D0),
    0.214f to Color(0xFF534FCD),
    0.250f to Color(0xFF5A6BD7),
    0.385f to Color(0xFF74D4FF),
    0.547f to Color(0xFFA9F1FF),
    0.715f to Color(0xFF007AE8),
    0.786f to Color(0xFF2F5AD1),
    0.964f to Color(0xFF2F5AD1),
    1.000f to Color(0xFF3458D0),
)

/**
 * The drawn Didit brand lockup for unbranded sessions: the "o" monogram filled with
 * [diditRingGradient] next to the "Didit" wordmark tinted with [ThemeManager.primary].
 */
@Composable
private fun DiditColoredLogo(
    modifier: Modifier = Modifier,
    height: Dp = DiditDimensions.logoHeightLarge,
) {
    // The height is pinned and the width comes from LOCKUP_ASPECT, so a 24 dp height gives a 71 dp
    // width.
    Box(
        modifier = modifier
            .height(height)
            .aspectRatio(LOCKUP_ASPECT),
    ) {
        // The monogram is drawn offscreen so the SrcIn gradient only keeps its pixels;
        // the sweep is centered on the "o".
        Image(
            painter = painterResource(R.drawable.didit_o),
            contentDescription = null,
            modifier = Modifier
                .matchParentSize()
                .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
                .drawWithContent {
                    drawContent()
                    // drawContent() runs first so the monogram pixels exist before this rect is
                    // drawn. With SrcIn the gradient survives only where those pixels are. The
                    // Offscreen layer keeps the blend from also reaching what lies beneath. The
                    // sweep center sits at 9.97/71 of the width; at a width of 142 px that is x ≈
                    // 19.94 px.
                    drawRect(
                        brush = Brush.sweepGradient(
                            *diditRingGradient,
                            center = Offset(size.width * 9.97f / 71f, size.height / 2f),
                        ),
                        blendMode = BlendMode.SrcIn,
                    )
                },
            contentScale = ContentScale.Fit,
        )

        // Both images fill the same box with Fit, so the monogram and the wordmark overlay each
        // other at the same scale.
        Image(
            painter = painterResource(R.drawable.didit_wordmark),
            contentDescription = "Didit",
            modifier = Modifier.matchParentSize(),
            contentScale = ContentScale.Fit,
            colorFilter = ColorFilter.tint(ThemeManager.primary),
        )
    }
}

/**
 * The bundled Didit logo, tinted with [tintColor].
 */
@Composable
private fun DiditLogoFallback(
    height: Dp,
    tintColor: Color,
    modifier: Modifier = Modifier,
) {
    val diditLogoRes = R.drawable.didit_logo

    // FillHeight scales the drawable to the pinned height. The SrcIn tint replaces its colors and
    // keeps its alpha.
    Image(
        painter = painterResource(diditLogoRes),
        contentDescription = "Didit",
        modifier = modifier.height(height),
        contentScale = ContentScale.FillHeight,
        colorFilter = ColorFilter.tint(
            color = tintColor,
            blendMode = BlendMode.SrcIn,
        ),
    )
}

/**
 * Resolves the fallback logo:
 *
 * - [colored]: the colored Didit lockup.
 * - otherwise: the bundled Didit logo tinted with [tintColor].
 */
@Composable
private fun LogoFallback(
    height: Dp,
    colored: Boolean,
    tintColor: Color,
    modifier: Modifier = Modifier,
) {
    if (colored) {
        DiditColoredLogo(modifier = modifier, height = height)
    } else {
        DiditLogoFallback(height = height, tintColor = tintColor, modifier = modifier)
    }
}

// Width-to-height ratio of the colored lockup.
private const val LOCKUP_ASPECT: Float = 2.9583333f
