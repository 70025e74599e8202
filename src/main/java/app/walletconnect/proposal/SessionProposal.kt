/*
 * Holds a received session proposal: the proposer's display metadata, required and optional
 * namespaces, optional properties, the proposer's public key, relay settings and an optional
 * expiry.
 */
package app.walletconnect.proposal

import com.valtatix.android.internal.common.model.AppMetaData
import com.valtatix.android.internal.common.model.Expiry
import com.valtatix.android.internal.common.model.Redirect
import model.Topic

data class SessionProposal(
    val requestId: Long,
    val pairingTopic: Topic,
    val name: String,
    val description: String,
    val url: String,
    val icons: List<String>,
    val redirect: String,
    val requiredNamespaces: Map<String, Namespace.Proposal>,
    val optionalNamespaces: Map<String, Namespace.Proposal>,
    val properties: Map<String, String>?,
    val scopedProperties: Map<String, String>?,
    val proposerPublicKey: String,
    val relayProtocol: String,
    val relayData: String?,
    val expiry: Expiry?
) {
    /**
     * Copies only the display fields and wraps the redirect string in Redirect. Namespaces, keys,
     * relay data and expiry are not carried over.
     */
    fun toAppMetaData(): AppMetaData {
        return AppMetaData(
            description = description,
            url = url,
            icons = icons,
            name = name,
            redirect = Redirect(redirect)
        )
    }

    /**
     * Replaces the data-class default, labelling the output ProposalVO and listing every field in
     * declaration order.
     */
    override fun toString(): String =
        "ProposalVO(requestId=$requestId, pairingTopic=$pairingTopic, name=$name, description=$description" +
            ", url=$url, icons=$icons, redirect=$redirect, requiredNamespaces=$requiredNamespaces" +
            ", optionalNamespaces=$optionalNamespaces, properties=$properties, scopedProperties=$scopedProperties" +
            ", proposerPublicKey=$proposerPublicKey, relayProtocol=$relayProtocol, relayData=$relayData" +
            ", expiry=$expiry)"
}
