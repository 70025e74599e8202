/*
 * Two full-screen Compose views for a face capture flow. The first shows a step header, a spinner,
 * a fixed title and a subtext that rotates through messages at random intervals. It stays empty
 * for the first two seconds. The second dims the screen and shows a bottom sheet with a check mark
 * and a success message.
 */
package me.didit.sdk.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import kotlin.random.Random

import kotlinx.coroutines.delay

import me.didit.sdk.R
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

@Composable
fun BackendProcessingOverlay(
    currentStep: Int,
    totalSteps: Int,
    onClose: (() -> Unit)? = null,
) {
    // The resource holds all subtexts in one string separated by "|". It is split again on every
    // recomposition, while the shuffled order below is remembered.
    val messages = stringResource(R.string.face_processing_messages).split("|")
    val title = stringResource(R.string.face_processing_title)
    
    // Show random cycling shuffled subtext
    var ready by remember { mutableStateOf(false) }
    // order is a shuffled list of message indices, and position points into it. Each message
    // therefore appears once per round before a reshuffle. Example: with three messages and order
    // [2,0,1], position 0 shows message 2.
    var order by remember { mutableStateOf<List<Int>>(messages.indices.shuffled()) }
    var position by remember { mutableStateOf(0) }
    
    // Both effects are keyed on Unit, so each starts once when the view enters composition. They
    // are declared before the early return below, so they keep running while nothing is drawn.
    LaunchedEffect(Unit) {
        delay(2000L)
        ready = true
    }
    
    LaunchedEffect(Unit) {
        while (true) {
            // Each message stays on screen for either 2 or 4 seconds, chosen by a coin flip.
            val wait = if (Random.nextBoolean()) 2000L else 4000L
            delay(wait)
            
            val nextQueueIdx = position + 1
            // With three messages, position 2 gives index 3, which is not less than 3. The list is
            // reshuffled and position goes back to 0. A new round may begin with the message that
            // was just shown.
            if (nextQueueIdx >= order.size) {
                order = messages.indices.shuffled()
                position = 0
            } else {
                position = nextQueueIdx
            }
        }
    }

    // Nothing is shown until the minimum delay has passed
    if (!ready) {
        return
    }

    // The fallbacks keep a stale order or index from throwing if the message count no longer
    // matches the remembered order. The result is then the first index or blank text.
    val currentSubtextResId = order.getOrNull(position) ?: 0
    val message = messages.getOrNull(currentSubtextResId) ?: ""

    ScreenContainer {
        // The header gets no back action. onClose is passed through as is, including null.
        FeatureStepsHeader(
            currentStep = currentStep,
            totalSteps = totalSteps,
            onBack = null,
            onClose = onClose
        )

        // This spacer and the one after the content take equal shares of the leftover height,
        // which centres the spinner block above the footer.
        Spacer(modifier = Modifier.weight(1f))
        
        Column(
            modifier = Modifier.fillMaxWidth()
                .padding(horizontal = DiditDimensions.spacingXL),
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingLG),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(48.dp),
                color = ThemeManager.button1,
                strokeWidth = 4.dp
            )

            Column(
                verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = title,
                    color = ThemeManager.primary,
                    textAlign = TextAlign.Center,
                    style = DiditTypography.headline
                )
                Text(
                    text = message,
                    color = ThemeManager.secondary,
                    textAlign = TextAlign.Center,
                    style = DiditTypography.body
                )
            }
        }

        Spacer(modifier = Modifier.weight(1f))

        PoweredByView(Modifier.padding(DiditDimensions.spacingLG))
    }
}

@Composable
fun FaceCapturedSheet() {
    // The backdrop covers the whole area at 80% black. In the sheet's modifier chain, clip comes
    // before background so the colour takes the rounded top corners. The navigation bar inset is
    // applied before the inner padding, so the content stays above the system bar.
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.8f))
    ) {
        // Bottom sheet with rounded top corners
        Column(
            modifier = Modifier.align(Alignment.BottomCenter)
                .fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
                .background(Color(0xFF2C2C2E).copy(alpha = 0.98f))
                .navigationBarsPadding()
                .padding(DiditDimensions.spacingXL),
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingLG),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(
                modifier = Modifier.size(48.dp)
                    .clip(CircleShape)
                    .background(ThemeManager.button1),
                contentAlignment = Alignment.Center
            ) {
                // The icon has no content description. The success text below carries the meaning.
                Icon(
                    imageVector = Icons.Default.Check,
                    contentDescription = null,
                    modifier = Modifier.size(32.dp),
                    tint = Color.White
                )
            }

            Text(
                text = stringResource(R.string.face_upload_success),
                color = Color.White,
                style = DiditTypography.headline
            )
        }
    }
}
