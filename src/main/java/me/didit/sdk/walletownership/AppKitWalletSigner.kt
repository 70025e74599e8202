package me.didit.sdk.walletownership

import com.google.gson.Gson
import com.valtatix.appkit.client.AppKit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import me.didit.sdk.R

/**
 * The [WalletSigning] provider backed by the wallet-connection kit, installed by [ValtatixAppKit]
 * once the kit is configured. It offers the kit's wallets that support the chain family and signs a
 * challenge by pairing with the chosen wallet from the activity hosting the flow and sending it a
 * personal-message signing request for the expected address.
 *
 * Only EVM chains (CAIP-2 namespace eip155, request personal_sign) have a request format here; other
 * families get no wallet.
 */
internal object AppKitWalletSigner : WalletSigning {
    private const val EVM_NAMESPACE = "eip155"

    override fun wallets(family: WalletChainFamily): List<DiscoveredWallet> {
        if (family != WalletChainFamily.EVM) return emptyList()
        return AppKit.getWallets()
            .filter { wallet -> wallet.chains.any { it.substringBefore(':') == EVM_NAMESPACE } }
            .map { wallet ->
                DiscoveredWallet(wallet.id, wallet.name, R.drawable.ic_chain_ethereum) { address, message ->
                    sign(wallet.id, address, message)
                }
            }
    }

    private suspend fun sign(walletId: String, address: String, message: String): String {
        val activity = ValtatixAppKit.currentActivity
            ?: throw WalletSignerException(WalletSignerException.Kind.UNAVAILABLE)
        val session = suspendCancellableCoroutine { cont ->
            AppKit.connect(
                activity, walletId, listOf(EVM_NAMESPACE),
                onSuccess = { cont.resume(it) },
                onError = { cont.resumeWithException(WalletSignerException(WalletSignerException.Kind.FAILED)) },
            )
        }
        // CAIP-10 accounts read namespace:reference:address; EVM addresses compare without case.
        val account = session.accounts.firstOrNull { it.substringAfterLast(':').equals(address, ignoreCase = true) }
            ?: throw WalletSignerException(WalletSignerException.Kind.WRONG_ACCOUNT)
        val hexMessage = "0x" + message.toByteArray(Charsets.UTF_8).joinToString("") { "%02x".format(it) }
        return suspendCancellableCoroutine { cont ->
            AppKit.request(
                session, account.substringBeforeLast(':'), "personal_sign", Gson().toJson(listOf(hexMessage, address)),
                onSuccess = { cont.resume(it) },
                onError = { cont.resumeWithException(WalletSignerException(WalletSignerException.Kind.FAILED)) },
            )
        }
    }
}
