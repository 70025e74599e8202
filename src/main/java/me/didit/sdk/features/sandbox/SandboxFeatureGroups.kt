package me.didit.sdk.features.sandbox

/**
 * Pure helpers backing the in-table filter. No state, no IO.
 */
internal object SandboxFeatureGroups {

    data class RiskFeatureGroup(
        val id: String,
        val features: List<String>
    )

    /**
     * Each group bundles features that grade together. Sandbox scenarios declare every feature they
     * touch, so a scenario could land in multiple groups — we treat it as "in-scope" if ANY of its
     * features fall in a relevant group. The order of features within a group is irrelevant; order of
     * groups is irrelevant; we flatten into a feature → groupId lookup once.
     */
    private val RISK_FEATURE_GROUPS: List<RiskFeatureGroup> = listOf(
        RiskFeatureGroup("document", listOf("ID_VERIFICATION")),
        RiskFeatureGroup("face", listOf("LIVENESS", "FACEMATCH")),
        RiskFeatureGroup("aml", listOf("AML")),
        RiskFeatureGroup("database_validation", listOf("DATABASE_VALIDATION")),
        RiskFeatureGroup("ip_analysis", listOf("LOCATION")),
        RiskFeatureGroup("poa", listOf("PROOF_OF_ADDRESS")),
        RiskFeatureGroup("nfc", listOf("NFC")),
        RiskFeatureGroup("phone", listOf("PHONE")),
        RiskFeatureGroup("email", listOf("EMAIL")),
        RiskFeatureGroup("kyb", listOf("KYB_DOCUMENTS", "KYB_REGISTRY", "KYB_KEY_PEOPLE"))
    )

    /**
     * toMap keeps the last pair for a duplicate key, so each feature must appear in only one
     * group.
     */
    private val FEATURE_TO_GROUP_ID: Map<String, String> =
        RISK_FEATURE_GROUPS.flatMap { group -> group.features.map { it to group.id } }.toMap()

    /**
     * Map a session-feature name (uppercase) to the list of risk group ids it can touch. Some
     * session features fan out to more than one group.
     */
    private val SESSION_FEATURE_TO_GROUP_IDS: Map<String, List<String>> = mapOf(
        "OCR" to listOf("document"),
        "OCR_BACK" to listOf("document"),
        "NFC" to listOf("nfc"),
        "FACE" to listOf("face"),
        "LIVENESS" to listOf("face"),
        "AGE_ESTIMATION" to listOf("face"),
        "FACE_MATCH" to listOf("face"),
        "PHONE" to listOf("phone"),
        "PHONE_VERIFICATION" to listOf("phone"),
        "EMAIL" to listOf("email"),
        "EMAIL_VERIFICATION" to listOf("email"),
        "PROOF_OF_ADDRESS" to listOf("poa"),
        "AML" to listOf("aml"),
        "AML_MONITORING" to listOf("aml"),
        "IP_ANALYSIS" to listOf("ip_analysis"),
        "DATABASE_VALIDATION" to listOf("database_validation"),
        "KYB_REGISTRY" to listOf("kyb"),
        "KYB_DOCUMENTS" to listOf("kyb"),
        "KYB_KEY_PEOPLE" to listOf("kyb"),
        "KYB_COMPANY_AML" to listOf("kyb", "aml")
    )

    /** Collects the risk group ids touched by the given session features. */
    fun getRelevantRiskGroupIds(sessionFeatures: List<String>): Set<String> {
        // The set removes duplicates and unknown session features are skipped. For example, [OCR,
        // OCR_BACK, KYB_COMPANY_AML] gives {document, kyb, aml}.
        val ids = mutableSetOf<String>()
        sessionFeatures.forEach { f ->
            SESSION_FEATURE_TO_GROUP_IDS[f]?.let { ids.addAll(it) }
        }
        return ids
    }

    /**
     * Returns true if the scenario should be shown given the current session context. Scenarios
     * whose features map to no known group are always shown.
     */
    fun isScenarioInScope(scenario: SandboxScenario, relevantGroupIds: Set<String>): Boolean {
        // Scenario features are matched against the RISK_FEATURE_GROUPS names (for example
        // "FACEMATCH"), not the session names ("FACE_MATCH"). Unmatched ones are dropped.
        val scenarioGroupIds = scenario.features
            .mapNotNull { FEATURE_TO_GROUP_ID[it] }
            .toSet()
        // A scenario with no recognised feature, including an empty list, is kept whatever
        // relevantGroupIds holds.
        if (scenarioGroupIds.isEmpty()) return true
        // For example, [LIVENESS, AML] maps to {face, aml} and is shown if either id is relevant.
        // An empty relevantGroupIds hides every mapped scenario.
        return scenarioGroupIds.any { it in relevantGroupIds }
    }
}
