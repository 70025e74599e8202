/*
 * Shows a country's flag as a circular image loaded asynchronously from the URL CountryUtils
 * builds for the code. A plain gray circle of the same size stands in while the image loads and if
 * it fails.
 */
package me.didit.sdk.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.SubcomposeAsyncImage
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.ui.theme.DiditColors

/**
 * Remote Flag View - Async flag loading
 */

@Composable
fun RemoteFlagView(
    countryCode: String,
    size: Dp = 24.dp,
    modifier: Modifier = Modifier
) {
    val flagUrl = CountryUtils.getFlagUrl(countryCode)

    // No imageLoader is passed here, so LogoImageLoader and its SVG decoder are not used for
    // flags.
    SubcomposeAsyncImage(
        model = flagUrl,
        contentDescription = "Flag of $countryCode",
        modifier = modifier
            .size(size)
            .clip(CircleShape),
        contentScale = ContentScale.Crop,
        loading = {
            FlagPlaceholder(size)
        },
        error = {
            FlagPlaceholder(size)
        }
    )
}

@Composable
private fun FlagPlaceholder(size: Dp, modifier: Modifier = Modifier) {
    // The clip is applied before the background, so the RectangleShape fill is cut to a circle
    // that matches the clipped flag.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(DiditColors.gray200, RectangleShape)
    )
}
