/*
 * Lists the verification steps a session can be on, each carrying a wire string equal to its
 * constant name. Gson maps JSON through the SerializedName annotations, while from resolves a raw
 * string leniently. The computed flags group steps into face, KYB and backend-only categories, and
 * these categories overlap.
 */
package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName

enum class SessionCurrentStep(val value: String) {
    @SerializedName("OCR")
    OCR("OCR"),

    @SerializedName("OCR_BACK")
    OCR_BACK("OCR_BACK"),

    @SerializedName("NFC")
    NFC("NFC"),

    @SerializedName("FACE")
    FACE("FACE"),

    @SerializedName("LIVENESS")
    LIVENESS("LIVENESS"),

    @SerializedName("AGE_ESTIMATION")
    AGE_ESTIMATION("AGE_ESTIMATION"),

    @SerializedName("FACE_MATCH")
    FACE_MATCH("FACE_MATCH"),

    @SerializedName("PHONE_VERIFICATION")
    PHONE_VERIFICATION("PHONE_VERIFICATION"),

    @SerializedName("PHONE")
    PHONE("PHONE"),

    @SerializedName("EMAIL_VERIFICATION")
    EMAIL_VERIFICATION("EMAIL_VERIFICATION"),

    @SerializedName("EMAIL")
    EMAIL("EMAIL"),

    @SerializedName("PROOF_OF_ADDRESS")
    PROOF_OF_ADDRESS("PROOF_OF_ADDRESS"),

    @SerializedName("DOCUMENT_AI")
    DOCUMENT_AI("DOCUMENT_AI"),

    @SerializedName("QUESTIONNAIRE")
    QUESTIONNAIRE("QUESTIONNAIRE"),

    @SerializedName("FINISHED")
    FINISHED("FINISHED"),

    /**
     * Fallback result of from for any string that matches no entry.
     */
    @SerializedName("UNKNOWN")
    UNKNOWN("UNKNOWN"),

    // KYB phases.
    @SerializedName("KYB_REGISTRY")
    KYB_REGISTRY("KYB_REGISTRY"),

    @SerializedName("KYB_COMPANY_AML")
    KYB_COMPANY_AML("KYB_COMPANY_AML"),

    @SerializedName("KYB_DOCUMENTS")
    KYB_DOCUMENTS("KYB_DOCUMENTS"),

    @SerializedName("KYB_KEY_PEOPLE")
    KYB_KEY_PEOPLE("KYB_KEY_PEOPLE"),

    // Backend-only steps.
    @SerializedName("AML")
    AML("AML"),

    @SerializedName("DATABASE_VALIDATION")
    DATABASE_VALIDATION("DATABASE_VALIDATION"),

    @SerializedName("IP_ANALYSIS")
    IP_ANALYSIS("IP_ANALYSIS");

    companion object {
        fun from(value: String): SessionCurrentStep {
            // Matching ignores case, so "ocr_back" resolves to OCR_BACK; an unrecognised string
            // such as "SELFIE" gives UNKNOWN instead of throwing.
            return entries.firstOrNull { it.value.equals(value, ignoreCase = true) } ?: UNKNOWN
        }
    }

    /**
     * FACE_MATCH and AGE_ESTIMATION also count under isFaceFamilyProcessing, which leaves out FACE
     * and LIVENESS.
     */
    val isFaceStep: Boolean
        get() = this == FACE || this == LIVENESS || this == AGE_ESTIMATION || this == FACE_MATCH

    /**
     * KYB_COMPANY_AML is both a KYB step and backend-only, so these two flags can both be true.
     */
    val isKybStep: Boolean
        get() = this == KYB_REGISTRY ||
            this == KYB_COMPANY_AML ||
            this == KYB_DOCUMENTS ||
            this == KYB_KEY_PEOPLE

    /** Steps run only by the backend. */
    val isBackendOnly: Boolean
        get() = this == AML || this == DATABASE_VALIDATION || this == IP_ANALYSIS || this == KYB_COMPANY_AML

    /** Face-family steps: face match and age estimation. */
    val isFaceFamilyProcessing: Boolean
        get() = this == FACE_MATCH || this == AGE_ESTIMATION
}
