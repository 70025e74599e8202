/*
 * Renders a list of wallet-ownership proof methods as tappable rows inside the caller's Column,
 * headed by a localized title. Each WalletProofMethod is mapped to an icon, a name and a
 * description through exhaustive when expressions, and a tap hands the chosen method back through
 * onSelect. The picker holds no state of its own, so what happens after a selection is left
 * entirely to the caller.
 */
package me.didit.sdk.walletownership.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import me.didit.sdk.R
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.ThemeManager
import me.didit.sdk.walletownership.WalletProofMethod

/**
 * As a ColumnScope extension, it emits the title and rows straight into the caller's Column, so
 * the spacing between rows comes from that Column's arrangement.
 */
@Composable
internal fun ColumnScope.WalletOwnershipMethodPicker(
    methods: List<WalletProofMethod>,
    onSelect: (WalletProofMethod) -> Unit,
) {
    WalletOwnershipEyebrow(stringResource(R.string.wallet_ownership_picker_title), Modifier.fillMaxWidth())
    // Rows follow the order of the methods list, and a duplicate entry gives a duplicate row. An
    // empty list leaves only the title.
    for (method in methods) {
        // Because clickable comes before padding, the tap area includes the 14dp inset.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .border(
                    width = 1.dp,
                    color = ThemeManager.surface1.copy(alpha = 0.3f),
                    shape = RoundedCornerShape(6.dp),
                )
                .clickable { onSelect(method) }
                .padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .background(ThemeManager.surface2, RoundedCornerShape(6.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // The icon has a null content description, so accessibility services get the
                // method's meaning from the name and description texts instead.
                Icon(methodIcon(method), contentDescription = null, modifier = Modifier.size(20.dp), tint = ThemeManager.primary)
            }
            // A weight of 1f lets the text column take all the width left after the fixed 36dp
            // icon box and the arrow, which keeps the arrow at the row's end.
            Column(modifier = Modifier.weight(1f)) {
                Text(methodName(method), color = ThemeManager.primary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text(methodDescription(method), color = ThemeManager.secondary, fontSize = 12.sp)
            }
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, modifier = Modifier.size(20.dp), tint = ThemeManager.secondary)
        }
    }
}

/**
 * There is no else branch, so adding a WalletProofMethod value will not compile until these
 * mappings cover it.
 */
private fun methodIcon(method: WalletProofMethod): ImageVector = when (method) {
    WalletProofMethod.SATOSHI_TEST -> Icons.Filled.Star
    WalletProofMethod.SCREENSHOT -> Icons.Filled.Info
    WalletProofMethod.SELF_DECLARATION -> Icons.Filled.Person
    WalletProofMethod.MESSAGE_SIGNING -> Icons.Filled.Edit
}

/**
 * This function is Composable only because stringResource needs a composition. It is internal so
 * other screens can show the same localized name for a method.
 */
@Composable
internal fun methodName(method: WalletProofMethod): String = stringResource(
    when (method) {
        WalletProofMethod.SATOSHI_TEST -> R.string.wallet_ownership_method_satoshi_name
        WalletProofMethod.SCREENSHOT -> R.string.wallet_ownership_method_screenshot_name
        WalletProofMethod.SELF_DECLARATION -> R.string.wallet_ownership_method_self_declaration_name
        WalletProofMethod.MESSAGE_SIGNING -> R.string.wallet_ownership_method_message_signing_name
    }
)

/**
 * Each method's description key is paired with the name key for the same method, and the picker
 * shows it as the smaller secondary line.
 */
@Composable
private fun methodDescription(method: WalletProofMethod): String = stringResource(
    when (method) {
        WalletProofMethod.SATOSHI_TEST -> R.string.wallet_ownership_method_satoshi_desc
        WalletProofMethod.SCREENSHOT -> R.string.wallet_ownership_method_screenshot_desc
        WalletProofMethod.SELF_DECLARATION -> R.string.wallet_ownership_method_self_declaration_desc
        WalletProofMethod.MESSAGE_SIGNING -> R.string.wallet_ownership_method_message_signing_desc
    }
)
