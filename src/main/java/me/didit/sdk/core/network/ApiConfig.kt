package me.didit.sdk.core.network

/**
 * API configuration for the Didit SDK.
 *
 * Contains base URLs and endpoints used by the SDK.
 * The base URL is derived from [environment], which is PRODUCTION.
 */
object ApiConfig {

    /**
     * SDK environment used to select verification and web base URLs.
     * Assignments are ignored; the environment stays PRODUCTION.
     */
    var environment: SdkEnvironment = SdkEnvironment.PRODUCTION
        set(value) {
        }

    /**
     * Base URL for the current SDK environment verification API.
     * Used for all SDK API requests.
     */
    val baseUrl: String
        get() = System.getProperty(BASE_URL_PROPERTY) ?: environment.verificationBaseUrl

    /**
     * Web base URL for the current SDK environment.
     */
    val webUrl: String
        get() = System.getProperty(WEB_URL_PROPERTY) ?: environment.webBaseUrl

    /**
     * System properties that point the SDK at other servers (e.g. a stand-in on this machine);
     * without them the environment's URLs are used.
     */
    const val BASE_URL_PROPERTY = "sdk.verification.base.url"
    const val WEB_URL_PROPERTY = "sdk.web.base.url"

    /**
     * Build a full URL from an endpoint path.
     */
    fun url(endpoint: String): String = baseUrl + endpoint

    /**
     * API endpoints used by the SDK.
     */
    object Endpoints {
        // NFC endpoints
        const val NFC = "/v1/kyc/epassport/"
        const val SKIP_NFC = "/v1/kyc/epassport/skip/"

        /**
         * Every path starts and ends with "/", carries its own API version, and is appended to
         * baseUrl by url().
         */
        const val SANDBOX_SCENARIOS = "/v1/sandbox/scenarios/"
        const val CREATE_SESSION = "/v2/session/"

        // KYB endpoints
        const val KYB_SEARCH = "/v1/kyb/search/"
        /**
         * Nested under KYB_SEARCH, so keep the two prefixes in step.
         */
        const val KYB_SEARCH_STATUS = "/v1/kyb/search/status/"
        const val KYB_SELECT = "/v1/kyb/select/"
        const val KYB_SUBMIT = "/v1/kyb/submit/"
        const val KYB_DOCUMENTS = "/v1/kyb/documents/"
        const val KYB_KEY_PEOPLE = "/v1/kyb/key-people/"
        const val KYB_SEND_PARTY_EMAIL = "/v1/kyb/send-party-email/"

        // Session flow endpoints
        const val SESSION_STEP = "/v1/session/current-step/"
        /**
         * The session id goes into the path unencoded, so it must contain no "/" or other reserved
         * URL characters.
         */
        fun events(sessionId: String) = "/v1/session/$sessionId/events/create/"

        // Native step endpoints
        const val POA_OCR = "/v2/poa/ocr/"
        const val QUESTIONNAIRE_SUBMIT = "/v2/questionnaire/submit/"
        const val EMAIL_VERIFY = "/v1/email/verify/"
        /**
         * The check endpoints sit under their verify paths; both email and phone follow this
         * layout.
         */
        const val EMAIL_VERIFY_CHECK = "/v1/email/verify/check/"
        const val PHONE_VERIFY_CHECK = "/v1/phone/verify/check/"
        const val PHONE_VERIFY = "/v1/phone/verify/"

        // Sandbox v3
        fun sandboxArm(sessionId: String) = "/v3/session/$sessionId/sandbox/arm/"

        // Workflow session and Document AI endpoints
        fun workflowSession(workflowId: String) = "/v1/session/unilink/$workflowId/"
        const val DOCUMENT_AI_DOCUMENTS = "/v3/document-ai/documents/"

        // Face and document OCR endpoints
        const val FACE_ANALYZE = "/v1/face/analyze/"
        const val OCR = "/v1/kyc/ocr/"
    }
}
