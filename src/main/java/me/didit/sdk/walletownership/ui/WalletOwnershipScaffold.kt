/*
 * Draws the shared frame for the wallet ownership screens as three stacked regions: a top bar, a
 * scrolling middle column and a fixed footer. The top bar holds optional back and close icons
 * around an optional progress bar. Every optional element is driven by a nullable field of
 * WalletOwnershipChrome and is drawn only when that field, or both fields of a pair, is non-null.
 * Before the caller's content, the middle region draws a header and a wallet address card. The
 * caller's footer is placed between a separator and the powered-by line. The header chooses
 * between two layouts using chrome.isEntry.
 */
package me.didit.sdk.walletownership.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.didit.sdk.ui.components.AppLogo
import me.didit.sdk.ui.components.ButtonSeparator
import me.didit.sdk.ui.components.HorizontalProgressBar
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.ThemeManager

/** Shared frame for the wallet ownership screens: top bar, scrollable content and footer. */
@Composable
internal fun WalletOwnershipScaffold(
    chrome: WalletOwnershipChrome,
    footer: @Composable ColumnScope.() -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The weight(1f) calls on the Row's child boxes and on the middle Column need a row or column
    // scope, so ScreenContainer must supply its content inside a column scope.
    ScreenContainer {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingLG),
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = DiditDimensions.spacingLG)
                .padding(top = DiditDimensions.spacingMD)
                .height(36.dp),
        ) {
            // This 24.dp slot is drawn even when onBack is null. The progress bar therefore starts
            // at the same x position whether or not a back arrow is shown.
            Box(modifier = Modifier.size(24.dp), contentAlignment = Alignment.CenterStart) {
                if (chrome.onBack != null) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = null,
                        tint = ThemeManager.primary,
                        modifier = Modifier
                            .size(24.dp)
                            .clickable(onClick = { chrome.onBack.invoke() }),
                    )
                }
            }
            // The progress bar needs both values; for example, current 2 and total 4 are passed
            // straight through. If either value is null, a weighted Spacer takes the same width,
            // so the close slot stays pinned to the end.
            if (chrome.progressCurrent != null && chrome.progressTotal != null) {
                Box(modifier = Modifier.weight(1f)) {
                    HorizontalProgressBar(currentStep = chrome.progressCurrent, totalSteps = chrome.progressTotal)
                }
            } else {
                Spacer(Modifier.weight(1f))
            }
            // This slot mirrors the back slot at 24.dp. The close icon itself is drawn at 20.dp
            // and aligned to the end edge.
            Box(modifier = Modifier.size(24.dp), contentAlignment = Alignment.CenterEnd) {
                if (chrome.onClose != null) {
                    Icon(
                        imageVector = Icons.Filled.Close,
                        contentDescription = null,
                        tint = ThemeManager.primary,
                        modifier = Modifier
                            .size(20.dp)
                            .clickable(onClick = { chrome.onClose.invoke() }),
                    )
                }
            }
        }

        // weight(1f) gives this column all the height the top bar and footer leave over, so the
        // footer stays at the bottom. verticalScroll comes before padding, so the padding scrolls
        // together with the content.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = DiditDimensions.spacingLG)
                .padding(top = DiditDimensions.spacingMD),
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
        ) {
            Header(chrome)
            // The card appears only when both the address and the chain are set. A chrome with
            // only one of the two shows no card.
            if (chrome.walletAddress != null && chrome.chain != null) {
                WalletAddressCard(chrome.walletAddress, chrome.chain, chrome.addressLabel)
            }
            // Caller content always follows the header and the optional card, and uses the same
            // spacingMD gap.
            content()
        }

        // The footer sits outside the scrolling column, so its buttons stay visible however long
        // the content is.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = DiditDimensions.spacingLG)
                .padding(bottom = DiditDimensions.spacingLG),
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The separator and PoweredByView are added around the caller's footer on every
            // screen, so callers should not draw them again.
            ButtonSeparator()
            footer()
            PoweredByView()
        }
    }
}

@Composable
private fun ColumnScope.Header(chrome: WalletOwnershipChrome) {
    // Entry screens show a centered layout with the logo, a 22sp title, the subtitle and vaspLine.
    // Every other screen uses a left-aligned 24sp title and the subtitle only, so vaspLine is
    // never shown there.
    if (chrome.isEntry) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
            modifier = Modifier.fillMaxWidth(),
        ) {
            AppLogo()
            Text(
                text = chrome.title,
                color = ThemeManager.primary,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            if (chrome.subtitle != null) {
                Text(
                    text = chrome.subtitle,
                    color = ThemeManager.secondary,
                    fontSize = 15.sp,
                    textAlign = TextAlign.Center,
                )
            }
            // vaspLine uses the same style as the subtitle, so the two read as one block under the
            // title.
            if (chrome.vaspLine != null) {
                Text(
                    text = chrome.vaspLine,
                    color = ThemeManager.secondary,
                    fontSize = 15.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM), modifier = Modifier.fillMaxWidth()) {
            Text(
                text = chrome.title,
                color = ThemeManager.primary,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
            )
            if (chrome.subtitle != null) {
                Text(
                    text = chrome.subtitle,
                    color = ThemeManager.secondary,
                    fontSize = 15.sp,
                )
            }
        }
    }
}
