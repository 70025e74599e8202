/*
 * Suspending wrapper that calls V_2.i with the stored owner and 0.
 */
package walletui

import A0.V_2

class WalletRefreshTask(private val owner: V_2) {
    suspend fun refresh(): Unit {
        V_2.i(this.owner, 0)
    }
}
