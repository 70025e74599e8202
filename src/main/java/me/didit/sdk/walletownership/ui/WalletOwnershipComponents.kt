/*
 * Renders the small Compose pieces of the wallet ownership screens. Both cards share one layout: a
 * bordered row whose weighted text column takes the free width, followed by a trailing copy
 * control that puts the card's full value on the clipboard. The address card also starts with a
 * chain badge. The badge maps the chain string through WalletChainFamily.resolve to a bundled
 * drawable, or falls back to a lettered circle. Colors are read from ThemeManager at composition.
 */
package me.didit.sdk.walletownership.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import me.didit.sdk.R
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.ThemeManager
import me.didit.sdk.walletownership.WalletChainFamily

/**
 * Compose building blocks for the Wallet Ownership screens: uppercase eyebrows,
 * hairline-bordered value and address cards, and chain badges.
 */

@Composable
internal fun WalletOwnershipEyebrow(
    text: String,
    modifier: Modifier = Modifier,
) {
    // String.uppercase() is locale-invariant, so the eyebrow's casing does not change with the
    // device language.
    Text(
        text = text.uppercase(),
        modifier = modifier,
        color = ThemeManager.secondary,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.5.sp,
    )
}

@Composable
internal fun WalletOwnershipValueCard(
    label: String,
    value: String,
) {
    // The 48dp cap keeps value cards a uniform height. Unlike the address card, the value text
    // sets no line limit or overflow.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 48.dp)
            .border(1.dp, ThemeManager.surface1.copy(alpha = 0.3f), RoundedCornerShape(12.dp))
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the column all the width left after the copy control, which keeps that
        // control pinned to the trailing edge.
        Column(
            modifier = Modifier.weight(1f),
        ) {
            Text(
                text = label.uppercase(),
                color = ThemeManager.secondary,
                fontSize = 9.sp,
                fontWeight = FontWeight.Medium,
            )
            Text(
                text = value,
                color = ThemeManager.primary,
                fontSize = 13.sp,
            )
        }
        // The copy control receives the raw value, exactly as it is displayed.
        CopyIconButton(value = value)
    }
}

@Composable
private fun CopyIconButton(value: String) {
    val clipboard = LocalClipboardManager.current
    // The copied flag lives per call site, so each card's label toggles on its own.
    var copied by remember { mutableStateOf(false) }
    // Reset the "Copied" label after a short delay.
    LaunchedEffect(copied) {
        if (copied) {
            // The effect restarts only when copied changes. A second tap while it is already true
            // sets the same value and leaves the running timer alone, so the label still reverts
            // 1500 ms after the first tap.
            delay(1500); copied = false
        }
    }
    Text(
        text = if (copied) "Copied" else "Copy",
        modifier = Modifier
            .clickable {
                clipboard.setText(AnnotatedString(value))
                copied = true
            }
            .padding(horizontal = 8.dp, vertical = 6.dp),
        color = ThemeManager.button1,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
    )
}

@Composable
internal fun WalletAddressCard(
    address: String,
    chain: String,
    addressLabel: String,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 56.dp)
            .border(1.dp, ThemeManager.surface1.copy(alpha = 0.3f), RoundedCornerShape(12.dp))
            .padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The badge is used at its default 32dp, which is why this card allows 56dp and wider
        // spacing.
        ChainBadge(chain = chain)
        Column(
            modifier = Modifier.weight(1f),
        ) {
            // For example, chain "eth" with label "Address" shows "ETH · Address".
            Text(
                text = "${chain.uppercase()} · $addressLabel",
                color = ThemeManager.secondary,
                fontSize = 9.sp,
                fontWeight = FontWeight.Medium,
            )
            // middleTruncate shortens the address first. Ellipsis with one line then handles
            // whatever still exceeds the width.
            Text(
                text = middleTruncate(address),
                color = ThemeManager.primary,
                fontSize = 13.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        // The full address is copied, not the shortened text shown above.
        CopyIconButton(value = address)
    }
}

@Composable
internal fun ChainBadge(
    chain: String,
    size: Dp = 32.dp,
) {
    // The mark is null when resolve returns no family for the string.
    val mark = chainMark(chain)
    if (mark != null) {
        // With a null contentDescription, accessibility services skip the icon.
        Image(
            painter = painterResource(mark),
            contentDescription = null,
            modifier = Modifier.size(size).clip(CircleShape),
        )
    } else {
        Box(
            modifier = Modifier
                .size(size)
                .background(ThemeManager.surface2, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = chain.take(3).uppercase(),
                color = ThemeManager.secondary,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

private fun chainMark(chain: String): Int? = when (WalletChainFamily.resolve(chain)) {
    // Every chain that resolves to EVM shares the Ethereum mark.
    WalletChainFamily.EVM -> R.drawable.ic_chain_ethereum
    WalletChainFamily.BITCOIN -> R.drawable.ic_chain_bitcoin
    WalletChainFamily.SOLANA -> R.drawable.ic_chain_solana
    WalletChainFamily.TRON -> R.drawable.ic_chain_tron
    null -> null
}

// Keeps the first 12 and last 8 characters of long addresses.
private fun middleTruncate(address: String): String {
    // The 24-character threshold is above the 21 characters a shortened result has. For example, a
    // 42-character address becomes 12 + "…" + 8 = 21 characters, so truncation always makes the
    // text shorter.
    if (address.length <= 24) return address
    return "${address.take(12)}…${address.takeLast(8)}"
}
