package testing

import local.stub.server.VerificationServer
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.network.ApiConfig
import org.robolectric.RuntimeEnvironment

/**
 * The stand-in verification server for the tests, started once per test sandbox (the SDK object
 * keeps the base URL it was initialized with), and the SDK initialized against it as a host does.
 */
object StandIn {
    private val started: VerificationServer by lazy { VerificationServer().also { it.start(0) } }

    /** This sandbox's server; each use points the base-URL properties (JVM-wide, shared by all sandboxes) at it. */
    val server: VerificationServer
        get() = started.also {
            System.setProperty(ApiConfig.BASE_URL_PROPERTY, it.baseUrl)
            System.setProperty(ApiConfig.WEB_URL_PROPERTY, it.baseUrl)
        }

    /** Starts the server, then initializes the SDK with the application context. */
    fun initializeSdk() {
        server
        DiditSdk.initialize(RuntimeEnvironment.getApplication())
    }
}

/** Runs the main looper until [condition] holds; false when [timeoutMs] of real time pass first. */
fun pumpUntil(timeoutMs: Long = 15_000, condition: () -> Boolean): Boolean {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < deadline) {
        if (condition()) return true
        example.host.pumpMainLooper()
    }
    return condition()
}
