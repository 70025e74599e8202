/*
 * SessionStepData holds the typed per-step session state, built once from the raw API payload by
 * the companion's from and then revised through the withUpdated methods. from converts status,
 * document types, capture methods and other codes through their own from/fromCode helpers, fills
 * missing raw flags with fixed defaults and passes most KYB fields through unchanged. Each
 * withUpdated method returns a copy with one field or one group replaced and leaves the receiver
 * untouched, so holders must swap in the returned instance. isSandbox is derived from environment
 * on every read, so it follows any environment update.
 */
package me.didit.sdk.models.session

import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.SessionStatus
import me.didit.sdk.models.kyb.KeyPeoplePending
import me.didit.sdk.models.kyb.KybCompanySummaryRaw
import me.didit.sdk.models.kyb.KybDocSubtypeConfigRaw
import me.didit.sdk.models.kyb.KybDocumentRequirements
import me.didit.sdk.models.kyb.KybExpectedDetailsRaw
import me.didit.sdk.models.kyb.KybPrefilledParty
import me.didit.sdk.models.kyb.KybRoleSettingRaw

/** Full step data object from the API */
internal data class SessionStepData(
    val sessionId: String,
    val currentStep: SessionCurrentStep,
    val status: SessionStatus,
    val features: List<String>,
    val whiteLabel: WhiteLabelConfig?,
    val environment: String?,
    val sandboxScenario: String?,
    // Document
    val documentsAllowed: DocumentsAllowed?,
    val expectedDocumentTypes: List<DocumentType>?,
    val country: String?,
    val countryExpected: String?,
    val documentType: DocumentType?,
    // Document options
    val imageCaptureMethodsAllowed: List<ImageCaptureMethod>,
    val isImageCaptureReviewScreenEnabled: Boolean,
    val isDocumentSelfiePortraitMatchEnabled: Boolean,
    val documentAudioRecordingEnabled: Boolean,
    // Face
    val faceLivenessMethod: LivenessMethod?,
    val facePrivacyModeEnabled: Boolean,
    val faceAudioRecordingEnabled: Boolean,
    // POA
    val poaDocumentsAllowed: PoaDocumentsAllowed?,
    val poaLanguagesAllowed: Map<String, Boolean>?,
    // Document AI
    val documentAiDocuments: List<DocumentAiDocument>?,
    // Phone
    val phoneNumber: String?,
    val phoneMaxRetries: Int?,
    val phoneMaxCheckAttempts: Int?,
    val phoneAllowedChannels: PhoneAllowedChannels?,
    // Email
    val email: String?,
    val onlyCorporateEmailsAllowed: Boolean,
    val emailAlphanumericCode: Boolean,
    // Questionnaire
    val questionnaire: Questionnaire?,
    // MRZ
    val mrzKey: String?,
    val allowNfcSkip: Boolean,
    // Resubmit
    val resubmitReasons: Map<String, ResubmitReason>?,
    // KYB top-level state
    val kybCompany: KybCompanySummaryRaw?,
    val kybRegistrySubStep: String?,
    val kybAcceptedCountries: List<String>?,
    val kybExpectedDetails: KybExpectedDetailsRaw?,
    val kybRequiredDocumentGroups: List<String>?,
    val kybDocumentSubtypeConfig: Map<String, KybDocSubtypeConfigRaw>?,
    val kybDocumentRequirements: KybDocumentRequirements?,
    val kybUboOwnershipThreshold: Double?,
    val kybShareholderOwnershipThreshold: Double?,
    val kybKeyPeoplePrefillFromRegistry: Boolean?,
    val kybKeyPeoplePersonFields: List<Any>?,
    val kybKeyPeopleCompanyFields: List<Any>?,
    val kybKeyPeopleOwnershipRequired: Boolean?,
    val kybRoleSettings: List<KybRoleSettingRaw>?,
    val kybPrefilledParties: List<KybPrefilledParty>?,
    val keyPeoplePending: List<KeyPeoplePending>?,
) {
    // Exact, case-sensitive match on the string "sandbox", so a null environment or any other
    // spelling such as "Sandbox" gives false.
    val isSandbox: Boolean get() = environment == "sandbox"

    // Returns a new instance through the data-class copy; the receiver keeps its old step, so a
    // caller that ignores the return value loses the update.
    fun withUpdatedCurrentStep(step: SessionCurrentStep) = copy(currentStep = step)
    // from falls back to SessionStatus.NOT_STARTED when the raw status is unrecognised, so a
    // caller that sets the status here is the only way to leave that default.
    fun withUpdatedStatus(newStatus: SessionStatus) = copy(status = newStatus)
    // The field is non-null even though the raw flag is optional, because from turns a missing
    // value into false.
    fun withUpdatedAllowNfcSkip(allow: Boolean) = copy(allowNfcSkip = allow)
    fun withUpdatedCountry(countryCode: String?) = copy(country = countryCode)
    // Passing null clears the selected document type rather than keeping the previous one.
    fun withUpdatedDocumentType(type: DocumentType?) = copy(documentType = type)
    fun withUpdatedDocumentsAllowed(docs: DocumentsAllowed?) = copy(documentsAllowed = docs)
    // Replaces the whole list; nothing is merged with the methods already held.
    fun withUpdatedImageCaptureMethods(methods: List<ImageCaptureMethod>) = copy(imageCaptureMethodsAllowed = methods)
    fun withUpdatedImageCaptureReviewScreenEnabled(enabled: Boolean) = copy(isImageCaptureReviewScreenEnabled = enabled)
    // This is the one flag that from defaults to true when the raw value is missing, so turning it
    // off needs an explicit false here or in the payload.
    fun withUpdatedDocumentSelfiePortraitMatchEnabled(enabled: Boolean) = copy(isDocumentSelfiePortraitMatchEnabled = enabled)
    fun withUpdatedDocumentAudioRecordingEnabled(enabled: Boolean) = copy(documentAudioRecordingEnabled = enabled)
    // Null clears the liveness method; from also yields null when the raw method is absent.
    fun withUpdatedFaceLivenessMethod(method: LivenessMethod?) = copy(faceLivenessMethod = method)
    fun withUpdatedFacePrivacyMode(enabled: Boolean) = copy(facePrivacyModeEnabled = enabled)
    fun withUpdatedFaceAudioRecordingEnabled(enabled: Boolean) = copy(faceAudioRecordingEnabled = enabled)
    fun withUpdatedQuestionnaire(q: Questionnaire?) = copy(questionnaire = q)
    // Each parameter defaults to the current value, so a call such as
    // withUpdatedPhoneConfig(maxRetries = 3) keeps the number, check attempts and channels. An
    // explicit null clears that field, while leaving an argument out keeps it.
    fun withUpdatedPhoneConfig(
        phoneNumber: String? = this.phoneNumber,
        maxRetries: Int? = this.phoneMaxRetries,
        maxCheckAttempts: Int? = this.phoneMaxCheckAttempts,
        allowedChannels: PhoneAllowedChannels? = this.phoneAllowedChannels,
    ) = copy(
        phoneNumber = phoneNumber,
        phoneMaxRetries = maxRetries,
        phoneMaxCheckAttempts = maxCheckAttempts,
        phoneAllowedChannels = allowedChannels,
    )
    // Stores the key as given, with null clearing it.
    fun withUpdatedMrzKey(key: String?) = copy(mrzKey = key)
    // Sets only the expected country; the selected country in country is left alone.
    fun withUpdatedCountryExpected(countryCode: String?) = copy(countryExpected = countryCode)
    fun withUpdatedOnlyCorporateEmailsAllowed(value: Boolean) = copy(onlyCorporateEmailsAllowed = value)
    fun withUpdatedEmailAlphanumericCode(value: Boolean) = copy(emailAlphanumericCode = value)
    fun withUpdatedPoaDocumentsAllowed(docs: PoaDocumentsAllowed?) = copy(poaDocumentsAllowed = docs)
    // Takes an already-converted map; from builds it by mapping raw value 1 to true and any other
    // value to false, so {"en": 1, "fr": 0} becomes en to true and fr to false.
    fun withUpdatedPoaLanguagesAllowed(langs: Map<String, Boolean>?) = copy(poaLanguagesAllowed = langs)
    // Only replaces the scenario string; the environment and therefore isSandbox stay as they
    // were.
    fun withUpdatedSandboxScenario(value: String?) = copy(sandboxScenario = value)
    fun withUpdatedEmail(newEmail: String?) = copy(email = newEmail)
    fun withUpdatedDocumentAiDocuments(documents: List<DocumentAiDocument>?) = copy(documentAiDocuments = documents)
    // Because isSandbox is computed from this field, updating it here changes isSandbox on the
    // returned copy.
    fun withUpdatedEnvironment(value: String?) = copy(environment = value)
    fun withUpdatedKybAcceptedCountries(countries: List<String>?) = copy(kybAcceptedCountries = countries)
    fun withUpdatedKybCompany(company: KybCompanySummaryRaw?) = copy(kybCompany = company)
    // Replaces the whole requirements object, with null clearing it rather than merging with
    // earlier requirements.
    fun withUpdatedKybDocumentRequirements(requirements: KybDocumentRequirements?) =
        copy(kybDocumentRequirements = requirements)
    fun withUpdatedKybDocumentSubtypeConfig(config: Map<String, KybDocSubtypeConfigRaw>?) =
        copy(kybDocumentSubtypeConfig = config)
    // Same default-to-current pattern as withUpdatedPhoneConfig: omitted arguments keep the six
    // key-people settings, an explicit null clears one, and all six are written in a single copy.
    fun withUpdatedKybKeyPeopleConfig(
        uboThreshold: Double? = kybUboOwnershipThreshold,
        shareholderThreshold: Double? = kybShareholderOwnershipThreshold,
        prefillFromRegistry: Boolean? = kybKeyPeoplePrefillFromRegistry,
        personFields: List<Any>? = kybKeyPeoplePersonFields,
        companyFields: List<Any>? = kybKeyPeopleCompanyFields,
        ownershipRequired: Boolean? = kybKeyPeopleOwnershipRequired,
    ) = copy(
        kybUboOwnershipThreshold = uboThreshold,
        kybShareholderOwnershipThreshold = shareholderThreshold,
        kybKeyPeoplePrefillFromRegistry = prefillFromRegistry,
        kybKeyPeoplePersonFields = personFields,
        kybKeyPeopleCompanyFields = companyFields,
        kybKeyPeopleOwnershipRequired = ownershipRequired,
    )
    fun withUpdatedKybRequiredDocumentGroups(groups: List<String>?) = copy(kybRequiredDocumentGroups = groups)
    fun withUpdatedKybRoleSettings(settings: List<KybRoleSettingRaw>?) = copy(kybRoleSettings = settings)
    // Expects already-converted parties; from builds them by mapping each raw entry through
    // KybPrefilledParty.from.
    fun withUpdatedKybPrefilledParties(parties: List<KybPrefilledParty>?) = copy(kybPrefilledParties = parties)
    // Null clears the pending list, while an empty list keeps a present but empty value, matching
    // how from maps a present raw list entry by entry.
    fun withUpdatedKeyPeoplePending(pending: List<KeyPeoplePending>?) = copy(keyPeoplePending = pending)
    fun withUpdatedKybRegistrySubStep(subStep: String?) = copy(kybRegistrySubStep = subStep)

    // Holds the raw-to-typed conversion and its features helper, kept private to the conversion.
    companion object {
        // Missing raw booleans become false, except isDocumentSelfiePortraitMatchEnabled, which
        // becomes true. expectedDocumentTypes drops any code DocumentType.fromCode maps to null,
        // so ["x", "y"] with only "x" known gives a single entry. Optional raw objects stay null
        // when absent, and KYB values other than prefilled parties and pending key people are
        // copied without conversion.
        fun from(raw: SessionStepRaw) = SessionStepData(
            sessionId = raw.sessionId,
            currentStep = SessionCurrentStep.from(raw.currentStep),
            status = SessionStatus.fromJsonValue(raw.status) ?: SessionStatus.NOT_STARTED,
            features = parseFeatures(raw.features),
            whiteLabel = WhiteLabelConfig.from(raw.whiteLabelCustomization),
            environment = raw.environment,
            sandboxScenario = raw.sandboxScenario,
            documentsAllowed = DocumentsAllowed.from(raw.documentsAllowed),
            expectedDocumentTypes = raw.expectedDocumentTypes?.mapNotNull { DocumentType.fromCode(it) },
            country = raw.country,
            countryExpected = raw.countryExpected,
            documentType = raw.documentType?.let { DocumentType.fromApiString(it) },
            imageCaptureMethodsAllowed = ImageCaptureMethod.fromList(raw.imageCaptureMethodsAllowed),
            isImageCaptureReviewScreenEnabled = raw.isImageCaptureReviewScreenEnabled ?: false,
            isDocumentSelfiePortraitMatchEnabled = raw.isDocumentSelfiePortraitMatchEnabled ?: true,
            documentAudioRecordingEnabled = raw.documentAudioRecordingEnabled ?: false,
            faceLivenessMethod = raw.faceLivenessMethod?.let { LivenessMethod.from(it) },
            facePrivacyModeEnabled = raw.facePrivacyModeEnabled ?: false,
            faceAudioRecordingEnabled = raw.faceAudioRecordingEnabled ?: false,
            poaDocumentsAllowed = PoaDocumentsAllowed.from(raw.poaDocumentsAllowed),
            poaLanguagesAllowed = raw.poaLanguagesAllowed?.mapValues { it.value == 1 },
            documentAiDocuments = raw.documentAiDocuments?.let { DocumentAiDocument.from(it) },
            phoneNumber = raw.phoneNumber,
            phoneMaxRetries = raw.phoneMaxRetries,
            phoneMaxCheckAttempts = raw.phoneMaxCheckAttempts,
            phoneAllowedChannels = PhoneAllowedChannels.from(raw.phoneAllowedChannels),
            email = raw.email,
            onlyCorporateEmailsAllowed = raw.onlyCorporateEmailsAllowed ?: false,
            emailAlphanumericCode = raw.emailAlphanumericCode ?: false,
            questionnaire = raw.questionnaire?.let { Questionnaire.from(it) },
            mrzKey = raw.mrzKey,
            allowNfcSkip = raw.allowNfcSkip ?: false,
            resubmitReasons = raw.resubmitReasons?.mapValues { ResubmitReason.from(it.value) },
            kybCompany = raw.kybCompany,
            kybRegistrySubStep = raw.kybRegistrySubStep,
            kybAcceptedCountries = raw.kybAcceptedCountries,
            kybExpectedDetails = raw.kybExpectedDetails,
            kybRequiredDocumentGroups = raw.kybRequiredDocumentGroups,
            kybDocumentSubtypeConfig = raw.kybDocumentSubtypeConfig,
            kybDocumentRequirements = raw.kybDocumentRequirements,
            kybUboOwnershipThreshold = raw.kybUboOwnershipThreshold,
            kybShareholderOwnershipThreshold = raw.kybShareholderOwnershipThreshold,
            kybKeyPeoplePrefillFromRegistry = raw.kybKeyPeoplePrefillFromRegistry,
            kybKeyPeoplePersonFields = raw.kybKeyPeoplePersonFields,
            kybKeyPeopleCompanyFields = raw.kybKeyPeopleCompanyFields,
            kybKeyPeopleOwnershipRequired = raw.kybKeyPeopleOwnershipRequired,
            kybRoleSettings = raw.kybRoleSettings,
            kybPrefilledParties = raw.prefilledParties?.map(KybPrefilledParty::from),
            keyPeoplePending = raw.keyPeoplePending?.map(KeyPeoplePending::from),
        )

        /** Splits the features string on '+' into trimmed, non-empty entries. */
        private fun parseFeatures(features: String): List<String> {
            // Splitting on '+' and then trimming and dropping blanks means " a+ b ++c+" yields
            // ["a", "b", "c"], and an empty string yields an empty list rather than one blank
            // entry.
            return features
                .split("+")
                .map { it.trim() }
                .filter { it.isNotEmpty() }
        }
    }
}
