/*
 * Session action holding pairing topic, topic, expiry, a namespaces map and optional app metadata.
 */
package session.model

import com.valtatix.android.Core

data class Session(
    val pairingTopic: String,
    val topic: String,
    val expiry: Long,
    val namespaces: LinkedHashMap<*, *>,
    val metaData: Core.Model.AppMetaData?
) : SessionAction() {
    init {
        metaData?.let {
            it.redirect
        }
    }
}
