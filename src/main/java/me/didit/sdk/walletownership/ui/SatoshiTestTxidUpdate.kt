/*
 * Returns a callback that stores each new text value, unmodified, into the shared txid state.
 */
package me.didit.sdk.walletownership.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Suppress("ktlint:standard:function-naming")
@Composable
internal fun SatoshiTestTxidUpdate(txidState: MutableState<String>): (String) -> Unit {
    return { txidState.value = it }
}
