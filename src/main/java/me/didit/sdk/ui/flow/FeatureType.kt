/*
 * Maps feature strings to enum entries and derives from each entry an icon name, a label and
 * category flags. Alias entries fold into a canonical entry through displayFeature. parseFeatures
 * chains lookup, folding, visibility filtering and de-duplication to turn a raw list of strings
 * into the ordered features to show.
 */
package me.didit.sdk.ui.flow

/**
 * Feature types and their string values.
 */
public enum class FeatureType(public val value: String) {
    /**
     * The string value here differs from the entry name, so lookups must go through value rather
     * than the enum name.
     */
    ID_VERIFICATION("OCR"),
    NFC("NFC"),
    LIVENESS("LIVENESS"),
    PHONE_VERIFICATION("PHONE_VERIFICATION"),
    EMAIL_VERIFICATION("EMAIL_VERIFICATION"),
    PROOF_OF_ADDRESS("PROOF_OF_ADDRESS"),
    DOCUMENT_AI("DOCUMENT_AI"),
    QUESTIONNAIRE("QUESTIONNAIRE"),
    FACE_MATCH("FACE_MATCH"),
    AGE_ESTIMATION("AGE_ESTIMATION"),
    DATABASE_VALIDATION("DATABASE_VALIDATION"),
    AML("AML"),
    IP_ANALYSIS("IP_ANALYSIS"),
    BUSINESS_VERIFICATION("BUSINESS_VERIFICATION"),
    KYB_REGISTRY("KYB_REGISTRY"),
    KYB_COMPANY_AML("KYB_COMPANY_AML"),
    KYB_DOCUMENTS("KYB_DOCUMENTS"),
    KYB_KEY_PEOPLE("KYB_KEY_PEOPLE"),
    // Aliases shown as another feature via displayFeature
    FACE("FACE"),
    PHONE("PHONE"),
    EMAIL("EMAIL");

    /**
     * Folds an alias onto the entry shown in its place, and every other entry maps to itself, so
     * applying it twice gives the same result as once, e.g. FACE gives LIVENESS, which gives
     * LIVENESS again.
     */
    val displayFeature: FeatureType
        get() = when (this) {
            FACE -> LIVENESS
            PHONE -> PHONE_VERIFICATION
            EMAIL -> EMAIL_VERIFICATION
            KYB_COMPANY_AML -> KYB_REGISTRY
            else -> this
        }

    val iconName: String
        get() = when (this) {
            ID_VERIFICATION -> "badge"
            NFC -> "contactless"
            LIVENESS -> "face"
            AGE_ESTIMATION -> "calendar_today"
            FACE_MATCH -> "how_to_reg"
            PHONE_VERIFICATION -> "phone"
            EMAIL_VERIFICATION -> "email"
            PROOF_OF_ADDRESS -> "home"
            DOCUMENT_AI -> "description"
            QUESTIONNAIRE -> "assignment"
            DATABASE_VALIDATION,
            AML,
            IP_ANALYSIS -> "dns"
            BUSINESS_VERIFICATION -> "business"
            KYB_REGISTRY,
            KYB_COMPANY_AML -> "business"
            KYB_DOCUMENTS -> "description"
            KYB_KEY_PEOPLE -> "people"
            FACE -> "face"
            PHONE -> "phone"
            EMAIL -> "email"
        }

    val label: String
        get() = when (this) {
            ID_VERIFICATION -> "ID Verification"
            NFC -> "NFC Verification"
            LIVENESS -> "Face Verification"
            AGE_ESTIMATION -> "Age Estimation"
            FACE_MATCH -> "Face Match"
            PHONE_VERIFICATION -> "Phone Verification"
            EMAIL_VERIFICATION -> "Email Verification"
            PROOF_OF_ADDRESS -> "Proof of Address"
            DOCUMENT_AI -> "Documents"
            QUESTIONNAIRE -> "Questionnaire"
            BUSINESS_VERIFICATION -> "Business Verification"
            KYB_REGISTRY,
            KYB_COMPANY_AML -> "Company Data"
            KYB_DOCUMENTS -> "Company Documents"
            KYB_KEY_PEOPLE -> "Associated Parties"
            // These three have no readable label and fall back to their raw value, so AML is
            // labelled "AML".
            DATABASE_VALIDATION,
            AML,
            IP_ANALYSIS -> value
            FACE -> "Face Verification"
            PHONE -> "Phone Verification"
            EMAIL -> "Email Verification"
        }

    /**
     * Whether this feature is face-related
     */
    val isFaceRelated: Boolean
        get() = when (this) {
            LIVENESS, AGE_ESTIMATION, FACE_MATCH, FACE -> true
            else -> false
        }

    /**
     * Whether this feature is KYB-related
     */
    val isKybRelated: Boolean
        get() = when (this) {
            BUSINESS_VERIFICATION, KYB_REGISTRY, KYB_COMPANY_AML, KYB_DOCUMENTS, KYB_KEY_PEOPLE -> true
            else -> false
        }

    /**
     * Whether this feature is visible in the UI flow screen.
     */
    val isUIVisible: Boolean
        get() = when (this) {
            // All four aliases are hidden, but each of their displayFeature targets is visible, so
            // parseFeatures still shows them under the canonical entry.
            DATABASE_VALIDATION, AML, IP_ANALYSIS,
            FACE, PHONE, EMAIL, KYB_COMPANY_AML -> false
            else -> true
        }

    companion object {
        /**
         * Matches exactly and case-sensitively on value, so "OCR" yields ID_VERIFICATION while
         * "ocr" or any unknown string yields null.
         */
        fun fromValue(value: String): FeatureType? =
            entries.find { it.value == value }

        /**
         * Keeps the order in which each displayed feature first appears. For example, ["FACE",
         * "FACE_MATCH", "LIVENESS", "AML", "XYZ"] gives [LIVENESS]: FACE folds to LIVENESS,
         * FACE_MATCH is dropped because "LIVENESS" is present, the later LIVENESS is a duplicate,
         * AML is hidden and XYZ is unknown.
         */
        fun parseFeatures(featureStrings: List<String>): List<FeatureType> {
            val seenValues = mutableSetOf<String>()
            val result = mutableListOf<FeatureType>()
            // This test runs on the raw strings, so the alias "FACE" alone does not suppress
            // FACE_MATCH.
            val hasFaceFeature = featureStrings.any {
                it == LIVENESS.value || it == AGE_ESTIMATION.value
            }

            for (string in featureStrings) {
                val feature = fromValue(string) ?: continue
                val displayFeature = feature.displayFeature
                if (!displayFeature.isUIVisible) continue
                // Skip FACE_MATCH when LIVENESS or AGE_ESTIMATION is requested
                if (displayFeature == FACE_MATCH && hasFaceFeature) continue
                // De-duplication uses the folded entry, so "PHONE" followed by
                // "PHONE_VERIFICATION" yields a single PHONE_VERIFICATION.
                if (displayFeature.value !in seenValues) {
                    seenValues.add(displayFeature.value)
                    result.add(displayFeature)
                }
            }

            return result
        }
    }
}
