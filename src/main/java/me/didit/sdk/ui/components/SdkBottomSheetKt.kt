/*
 * Shows caller content in a full-screen dialog as a panel anchored to the bottom over a dark
 * scrim, and animates both in when first composed. A visibility flag starts false and is flipped
 * once after composition. The sheet offset and scrim alpha both animate from that flag, so the
 * panel rises from 600dp below its resting place while the scrim fades to half-transparent black.
 * Back presses, scrim taps and the dialog's own dismiss request all call onDismissRequest. Nothing
 * here hides the sheet, so the caller must drop it from composition.
 */
package me.didit.sdk.ui.components

import android.view.Window
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Bottom sheet with dim scrim; the sheet slides up from the bottom.
 * Tap outside the sheet to dismiss.
 */
@Composable
fun SdkBottomSheet(
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    containerColor: Color = ThemeManager.background,
    shape: Shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
    fillMaxHeightFraction: Float = 0.90f,
    content: @Composable ColumnScope.() -> Unit
) {
    // Trigger slide-in animation on first composition
    val visible = remember { mutableStateOf(false) }
    // The first frame draws with the flag false (offset 600dp, alpha 0), and flipping it here
    // gives both animations a new target; setting it true from the start would show the sheet in
    // place with no motion.
    LaunchedEffect(Unit) { visible.value = true }

    // A damping ratio of 1 settles at 0dp without bouncing. The 600dp start is fixed, so a sheet
    // taller than that begins partly visible: at 0.9 of an 800dp-tall screen the sheet is 720dp,
    // and its top 120dp shows on the first frame.
    val sheetOffset by animateDpAsState(
        targetValue = if (visible.value) 0.dp else 600.dp,
        animationSpec = spring(dampingRatio = 1f, stiffness = 400f),
        label = "sdk_sheet_offset"
    )
    // The scrim runs on its own 300ms tween, so it can finish before or after the spring-driven
    // slide.
    val scrimAlpha by animateFloatAsState(
        targetValue = if (visible.value) 0.5f else 0f,
        animationSpec = tween(durationMillis = 300, easing = FastOutSlowInEasing),
        label = "sdk_scrim_alpha"
    )

    BackHandler { onDismissRequest() }

    Dialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        // Clear the default dim from the dialog window so we control the scrim
        val dialogWindow: Window? = (LocalView.current.parent as? DialogWindowProvider)?.window
        // This runs after every successful composition of the dialog content, so the window
        // settings are reapplied on each recomposition.
        SideEffect {
            dialogWindow?.apply {
                setDimAmount(0f)
                statusBarColor = android.graphics.Color.TRANSPARENT
                navigationBarColor = android.graphics.Color.TRANSPARENT
            }
        }

        Box(
            modifier = Modifier.fillMaxSize()
        ) {
            // Scrim; tapping it dismisses the sheet
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = scrimAlpha))
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = onDismissRequest
                    )
            )
            // The empty clickable consumes taps on the sheet so they never reach the scrim
            // underneath and dismiss it. Navigation-bar padding is applied after clip and
            // background, so the colour fills under the bar while the content sits above it.
            Column(
                modifier = modifier
                    .align(Alignment.BottomCenter)
                    .offset(y = sheetOffset)
                    .fillMaxWidth()
                    .fillMaxHeight(fillMaxHeightFraction)
                    .clip(shape)
                    .background(containerColor)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = {}
                    )
                    .navigationBarsPadding()
            ) {
                // Content is laid out in the Column's scope and stacks vertically within the
                // sheet's fractional height.
                content()
            }
        }
    }
}
