/*
 * Shows the screen a user sees before verification starts. It has a title block, a scrollable list
 * of feature steps and a fixed bottom block with the Continue button, legal consent links and
 * attribution. StartKYCScreen stacks these in a column where only the middle area scrolls, so the
 * title and the bottom block stay in place. The title and subtitle wording depend on whether any
 * feature is KYB-related and on whether the theme supplies an app name. Pressing Continue records
 * a button-click event through EventService before calling the caller's onContinue. Colors, the
 * app name and the privacy URL come from ThemeManager, and consent links open through an
 * ACTION_VIEW intent.
 */
package me.didit.sdk.ui.screens

import android.content.Intent
import android.net.Uri

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import me.didit.sdk.R
import me.didit.sdk.core.network.EventService
import me.didit.sdk.features.sandbox.ui.SandboxScenarioSection
import me.didit.sdk.models.SessionEventComponent
import me.didit.sdk.models.SessionEventStep
import me.didit.sdk.ui.components.AppLogo
import me.didit.sdk.ui.components.EstimatedTimeBadge
import me.didit.sdk.ui.components.FeatureStepsList
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.flow.FeatureType
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

@Composable
fun StartKYCScreen(
    features: List<FeatureType>,
    currentFeatureIndex: Int,
    onContinue: () -> Unit,
    onClose: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    ScreenContainer(modifier = modifier) {
        // The outer Box lets the close icon be layered over the column. The icon is declared after
        // the column, so it is drawn on top of the title area at the top-end corner.
        Box(modifier = Modifier.fillMaxSize()) {
            Column(modifier = Modifier.fillMaxSize()) {
                TitleSection(features)

                // Scrollable content
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentAlignment = Alignment.Center
                ) {
                    // The parent Box takes all height left between the title and bottom sections
                    // through weight(1f) and centers this column in it. A short list sits
                    // vertically centered, while a long list scrolls inside that space without
                    // pushing the button off screen.
                    Column(
                        modifier = Modifier.verticalScroll(rememberScrollState()),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Spacer(modifier = Modifier.height(DiditDimensions.spacingMD))

                        // currentFeatureIndex is passed on as given, and this screen does no range
                        // check on it.
                        FeatureStepsList(features, currentFeatureIndex)

                        Spacer(modifier = Modifier.height(DiditDimensions.spacingMD))
                    }
                }

                // Bottom section: sandbox scenario picker + continue button +
                // legal consent text + powered by
                BottomSection(onContinue = onContinue)
            }

            // Close button, only when a close handler is provided.
            if (onClose != null) {
                // Modifier order matters here. The first padding offsets the icon from the corner,
                // and size(32.dp) fixes the tap target. clickable covers the whole 32dp box, and
                // the inner 6dp padding shrinks only the drawn glyph, to 32 - 2 × 6 = 20dp.
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = stringResource(R.string.common_close),
                    tint = ThemeManager.primary,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(top = DiditDimensions.spacingLG, end = DiditDimensions.spacingLG)
                        .size(32.dp)
                        .clickable { onClose() }
                        .padding(6.dp)
                )
            }
        }
    }
}

@Composable
private fun TitleSection(features: List<FeatureType>) {
    // This is true when at least one feature reports isKybRelated. An empty list gives false, so
    // the plain KYC title and subtitle are used.
    val isKyb = features.any { it.isKybRelated }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = DiditDimensions.spacingLG)
            .padding(top = DiditDimensions.spacingMD),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Logo
        AppLogo(
            height = DiditDimensions.logoHeightLarge,
            coloredFallback = true
        )

        Spacer(modifier = Modifier.height(DiditDimensions.spacingMD))

        val appName = ThemeManager.appName
        Text(
            text = appName?.let {
                // A non-null theme app name selects the white-label title with the name formatted
                // in, overriding the KYB/KYC choice. The subtitle below still follows isKyb.
                stringResource(R.string.start_title_whitelabel, it)
            } ?: stringResource(if (isKyb) R.string.start_title_kyb else R.string.start_title),
            style = DiditTypography.title,
            color = ThemeManager.primary,
            textAlign = TextAlign.Center
        )

        Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))

        Text(
            text = stringResource(if (isKyb) R.string.start_subtitle_kyb else R.string.start_subtitle),
            style = DiditTypography.body,
            color = ThemeManager.secondary,
            textAlign = TextAlign.Center
        )

        Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))

        EstimatedTimeBadge(features = features)
    }
}

// Anchored to the bottom of the screen: sandbox scenario picker, the Continue button,
// the legal consent text and "Powered by".
@Composable
private fun BottomSection(
    onContinue: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = DiditDimensions.spacingLG)
            .padding(bottom = DiditDimensions.spacingLG),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD)
    ) {
        SandboxScenarioSection()

        // The click event is sent before onContinue runs, so it is recorded before any navigation
        // the callback triggers. The logged buttonText is the fixed literal "Continue" rather than
        // the localized label, so the event value is the same in every locale.
        PrimaryButton(
            text = stringResource(R.string.start_continue),
            onClick = {
                EventService.buttonClicked(
                    component = SessionEventComponent.PRIMARY_BUTTON,
                    step = SessionEventStep.START_KYC,
                    buttonText = "Continue"
                )
                onContinue()
            }
        )

        StartLegalConsentText()

        PoweredByView()
    }
}

// A short prefix, the Terms link, a connector, and the Privacy Policy link. The Terms
// link always points at the fixed verification terms; the Privacy Policy link uses the
// theme's URL when set and falls back to the default otherwise.
@Composable
private fun StartLegalConsentText() {
    // The context is read here during composition, because CompositionLocal values cannot be read
    // inside the non-composable onClick lambda below.
    val context = LocalContext.current
    val privacyPolicyUrl = ThemeManager.privacyPolicyUrl ?: "https://acme.example/terms/verification-privacy-notice"
    // Each link is wrapped in a "url" string annotation whose item is the target URL. The onClick
    // handler later looks this annotation up by character offset.
    val consentText = buildAnnotatedString {
        withStyle(SpanStyle(color = ThemeManager.surface1)) {
            append(stringResource(R.string.start_legal_prefix))
            append(" ")
        }
        pushStringAnnotation(tag = "url", annotation = "https://acme.example/terms/identity-verification")
        withStyle(SpanStyle(color = ThemeManager.button1)) {
            append(stringResource(R.string.start_legal_terms_link))
        }
        // pop closes the Terms annotation range. Without it, the connector text that follows would
        // also carry the Terms URL and open it when tapped.
        pop()
        withStyle(SpanStyle(color = ThemeManager.surface1)) {
            // The connector string gets the theme's app name, or the fixed name "Acme" when the
            // theme has none.
            append(stringResource(R.string.start_legal_middle, ThemeManager.appName ?: "Acme"))
            append(" ")
        }
        pushStringAnnotation(tag = "url", annotation = privacyPolicyUrl)
        withStyle(SpanStyle(color = ThemeManager.button1)) {
            append(stringResource(R.string.start_legal_privacy_link))
        }
        // This pop closes the Privacy Policy range, so the trailing suffix text opens nothing when
        // tapped.
        pop()
        withStyle(SpanStyle(color = ThemeManager.surface1)) {
            append(" ")
            append(stringResource(R.string.start_legal_suffix))
        }
    }

    ClickableText(
        text = consentText,
        modifier = Modifier.fillMaxWidth(),
        style = DiditTypography.smallCaption.copy(
            fontSize = 10.sp,
            textAlign = TextAlign.Center,
            lineHeight = 14.sp
        ),
        onClick = { offset ->
            // Find the URL annotation under the tap point and open it via the standard Intent.
            val annotation = consentText.getStringAnnotations(tag = "url", start = offset, end = offset)
                .firstOrNull()
            if (annotation != null) {
                // Querying with start and end both equal to the tap offset returns only
                // annotations whose range covers that character. Taps on the prefix, connector or
                // suffix find nothing, and the block is skipped. For a tap inside a link, item
                // holds the URL pushed for that link.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(annotation.item))
                context.startActivity(intent)
            }
        }
    )
}
