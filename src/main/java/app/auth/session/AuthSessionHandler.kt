/*
 * Holds the collaborators used to handle authenticated sessions and exposes an event stream, plus
 * one check of whether every chain id belongs to the eip155 namespace. Events go into the mutable
 * flow and are read through its read-only view.
 */
package app.auth.session

import com.valtatix.android.internal.common.crypto.kmr.KeyManagementRepository
import com.valtatix.android.internal.common.model.type.RelayJsonRpcInteractorInterface
import com.valtatix.android.internal.common.signing.cacao.CacaoVerifier
import com.valtatix.android.internal.common.storage.metadata.MetadataStorageRepositoryInterface
import com.valtatix.android.internal.utils.CoreValidator
import com.valtatix.android.pairing.client.PairingInterface
import com.valtatix.android.pairing.handler.PairingControllerInterface
import com.valtatix.android.pulse.domain.InsertEventUseCase
import com.valtatix.foundation.util.Logger
import authrequest.SessionAuthenticateRequestProvider
import pairing.PairingStorage
import linkmode.SecretStorage
import storage.SecretDao
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class AuthSessionHandler(
    val pairingController: PairingControllerInterface,
    val pairingInterface: PairingInterface,
    val cacaoVerifier: CacaoVerifier,
    val sessionStorageRepository: SecretDao,
    val crypto: KeyManagementRepository,
    val jsonRpcInteractor: RelayJsonRpcInteractorInterface,
    val metadataStorageRepository: MetadataStorageRepositoryInterface,
    val authenticateResponseTopicRepository: PairingStorage,
    val logger: Logger,
    val insertEventUseCase: InsertEventUseCase,
    val clientId: String,
    val getSessionAuthenticateRequest: SessionAuthenticateRequestProvider,
    val linkModeStorageRepository: SecretStorage,
) {
    /**
     * Created with no replay and no extra buffer, so emit suspends until every current collector
     * takes the value, and a value emitted while nothing collects is dropped.
     */
    val _eventFlow: MutableSharedFlow<Any> = MutableSharedFlow()
    val eventFlow: SharedFlow<Any> = _eventFlow.asSharedFlow()

    /**
     * True only when every chain is CAIP-2 compliant and its namespace is eip155: "eip155:1"
     * passes, "solana:abc" fails, and an empty list returns true because all finds no failing
     * element.
     */
    fun areChainsEip155(chains: List<String>): Boolean {
        return chains.all { chain ->
            chain.let { chainString ->
                CoreValidator.isChainIdCAIP2Compliant(chainString) && chainString.split(":")
                    .let { split ->
                        // The namespace is the part before ":" of a "namespace:reference" chain id
                        if (split.isNotEmpty() && split.size == 2) {
                            split[0]
                        } else {
                            // Without exactly one colon the whole string is compared against
                            // eip155.
                            chainString
                        }
                    } == "eip155"
            }

        }
    }
}
