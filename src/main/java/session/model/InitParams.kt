package session.model

import request.RequestBase
import com.valtatix.android.CoreInterface

/**
 * The defaults chain: includeWalletIds defaults to an empty list, and recommendedWalletsIds
 * falls back to includeWalletIds.
 */
data class Init(
    val core: CoreInterface,
    val excludedWalletIds: List<String> = emptyList(),
    val includeWalletIds: List<String> = emptyList(),
    val recommendedWalletsIds: List<String> = includeWalletIds,
    val coinbaseEnabled: Boolean = true,
    val enableAnalytics: Boolean? = null,
) : RequestBase()
