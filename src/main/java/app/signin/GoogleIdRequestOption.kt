/*
 * Wraps the settings for a Google ID token request as a Credential Manager option. The four
 * constructor values are packed twice by buildGoogleIdBundle, once for the request data and once
 * for the candidate query data, and autoSelectEnabled is also passed through as the auto-select
 * flag.
 */
package app.signin

import androidx.credentials.CredentialOption

class GoogleIdRequestOption(
    val serverClientId: String,
    val filterByAuthorizedAccounts: Boolean,
    val nonce: String?,
    val autoSelectEnabled: Boolean,
    ) : CredentialOption(
        "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL",
        buildGoogleIdBundle(
            serverClientId,
            filterByAuthorizedAccounts,
            nonce,
            autoSelectEnabled
        ),
        buildGoogleIdBundle(
            serverClientId,
            filterByAuthorizedAccounts,
            nonce,
            autoSelectEnabled
        ),
        false,
        autoSelectEnabled,
        emptySet(),
        500
    ) {

    init {
        // Kotlin runs this check only after the superclass constructor has received both bundles,
        // so an empty id still reaches buildGoogleIdBundle before construction fails with
        // IllegalArgumentException.
        require(serverClientId.isNotEmpty()) { "serverClientId should not be empty" }
    }
}
