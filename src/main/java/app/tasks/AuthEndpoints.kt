package app.tasks

import app.auth.AuthConfig
import app.engine.Inpage
import app.logging.LogWriter
import app.logging.LoggerProvider
import app.registry.RegisteredService
import org.slf4j.helpers.b_2
import java.net.URL
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.Provider
import java.util.concurrent.ConcurrentHashMap

/**
 * Builds the authentication endpoint URLs from a configuration; also supplies message digests
 * and a logger.
 */
class AuthEndpoints : Inpage, LoggerProvider, RegisteredService {

    /**
     * Creates a set of auth endpoint URLs using provided configuration.
     *
     * @param config configuration to extract auth endpoints from.
     */
    constructor(config: AuthConfig) {
        // Every endpoint below is resolved against this one root URL through config.buildEndpoint.
        val baseUrl: URL = config.rootUrl
        // Each endpoint URL is built once; the results are not stored.
        config.buildEndpoint(baseUrl, "/signup/v1.0/start").toString()
        config.buildEndpoint(baseUrl, "/signup/v1.0/challenge").toString()
        config.buildEndpoint(baseUrl, "/signup/v1.0/continue").toString()
        config.buildEndpoint(baseUrl, "/oauth2/v2.0/initiate").toString()
        config.buildEndpoint(baseUrl, "/oauth2/v2.0/introspect").toString()
        config.buildEndpoint(baseUrl, "/oauth2/v2.0/challenge").toString()
        config.buildEndpoint(baseUrl, "/oauth2/v2.0/token").toString()
        config.buildEndpoint(baseUrl, "/resetpassword/v1.0/start").toString()
        config.buildEndpoint(baseUrl, "/resetpassword/v1.0/challenge").toString()
        config.buildEndpoint(baseUrl, "/resetpassword/v1.0/continue").toString()
        config.buildEndpoint(baseUrl, "/resetpassword/v1.0/submit").toString()
        config.buildEndpoint(baseUrl, "/resetpassword/v1.0/poll_completion").toString()
        config.buildEndpoint(baseUrl, "/register/v1.0/introspect").toString()
        config.buildEndpoint(baseUrl, "/register/v1.0/challenge").toString()
        config.buildEndpoint(baseUrl, "/register/v1.0/continue").toString()
    }

    /**
     * Used by getInstance; this constructor takes no config and builds no endpoint URLs.
     */
    constructor() {}

    @Throws(NoSuchAlgorithmException::class)
    override fun getMessageDigest(algorithm: String, provider: Provider?): Any {
        // With no provider, the JCA provider list is searched in preference order; either path
        // throws NoSuchAlgorithmException if the algorithm is not supported.
        return if (provider == null) {
            MessageDigest.getInstance(algorithm)
        } else {
            MessageDigest.getInstance(algorithm, provider)
        }
    }

    override fun getLogger(name: String): LogWriter {
        // The name is ignored: every caller gets the same b_2.a writer.
        return b_2.a
    }

    companion object {
        private var sInstance: AuthEndpoints? = null

        /**
         * Returns the name unchanged when it already has the form "lib*.so", else maps it with
         * [System.mapLibraryName].
         */
        @JvmStatic
        fun toLibraryFileName(sysLibName: String): String {
            // Names already of the form "lib*.so" pass through, so mapping twice does not wrap
            // twice; on Android "crypto" becomes "libcrypto.so".
            return if (sysLibName.startsWith("lib") && sysLibName.endsWith(".so")) {
                sysLibName
            } else System.mapLibraryName(sysLibName)
        }

        /**
         * Returns the shared instance, creating it on first use.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(): AuthEndpoints {
            // The companion lock makes the check and the creation one step, so concurrent first
            // calls still create a single instance.
            if (sInstance == null) {
                sInstance = AuthEndpoints()
                ConcurrentHashMap<Any, Any>()
            }
            return sInstance!!
        }
    }
}
