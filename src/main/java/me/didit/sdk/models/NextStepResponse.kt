/*
 * Holds the server's reply to a next-step request, filled by Gson through the SerializedName keys,
 * and folds that reply into a SessionStepData. applyTo threads one running value through a chain
 * of withUpdated calls. It first applies the group of fields tied to the parsed next step, then
 * the fields that apply on any step, then the new current step, and last the status. Every
 * optional field is applied only when it is non-null, so an absent key keeps whatever the incoming
 * data already held. needsBackScan and isDocumentComplete read only nextStepEnum, so they need no
 * other field set.
 */
package me.didit.sdk.models

import com.google.gson.annotations.SerializedName
import me.didit.sdk.models.kyb.KeyPeoplePending
import me.didit.sdk.models.kyb.KeyPeoplePendingRaw
import me.didit.sdk.models.kyb.KybCompanySummaryRaw
import me.didit.sdk.models.kyb.KybDocSubtypeConfigRaw
import me.didit.sdk.models.kyb.KybDocumentRequirements
import me.didit.sdk.models.kyb.KybPrefilledParty
import me.didit.sdk.models.kyb.KybPrefilledPartyRaw
import me.didit.sdk.models.kyb.KybRoleSettingRaw
import me.didit.sdk.models.session.CountryDocumentsRaw
import me.didit.sdk.models.session.CountryPoaDocumentsRaw
import me.didit.sdk.models.session.DocumentAiDocument
import me.didit.sdk.models.session.DocumentAiDocumentRaw
import me.didit.sdk.models.session.DocumentAiRejection
import me.didit.sdk.models.session.DocumentsAllowed
import me.didit.sdk.models.session.ImageCaptureMethod
import me.didit.sdk.models.session.LivenessMethod
import me.didit.sdk.models.session.PhoneAllowedChannels
import me.didit.sdk.models.session.PhoneCountryChannelsRaw
import me.didit.sdk.models.session.PoaDocumentsAllowed
import me.didit.sdk.models.session.Questionnaire
import me.didit.sdk.models.session.QuestionnaireRaw
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.models.session.SessionStepData

/**
 * Response of the next-step request. All fields except `valid` and `nextStep` are optional.
 */
data class NextStepResponse(
    val valid: Boolean,
    @SerializedName("next_step")
    val nextStep: String,

    val status: String? = null,
    @SerializedName("must_redirect")
    val mustRedirect: Boolean? = null,
    @SerializedName("environment")
    val environment: String? = null,
    @SerializedName("sandbox_scenario")
    val sandboxScenario: String? = null,

    @SerializedName("documents_allowed")
    val documentsAllowed: Map<String, CountryDocumentsRaw>? = null,
    @SerializedName("image_capture_methods_allowed")
    val imageCaptureMethodsAllowed: List<String>? = null,
    @SerializedName("is_image_capture_review_screen_enabled")
    val isImageCaptureReviewScreenEnabled: Boolean? = null,
    @SerializedName("is_document_selfie_portrait_match_enabled")
    val isDocumentSelfiePortraitMatchEnabled: Boolean? = null,
    @SerializedName("document_audio_recording_enabled")
    val documentAudioRecordingEnabled: Boolean? = null,
    @SerializedName("face_liveness_method")
    val faceLivenessMethod: String? = null,
    @SerializedName("face_privacy_mode_enabled")
    val facePrivacyModeEnabled: Boolean? = null,
    @SerializedName("face_audio_recording_enabled")
    val faceAudioRecordingEnabled: Boolean? = null,
    @SerializedName("mrz_key")
    val mrzKey: String? = null,
    @SerializedName("allow_nfc_skip")
    val allowNfcSkip: Boolean? = null,
    @SerializedName("document_type")
    val documentType: String? = null,
    @SerializedName("poa_documents_allowed")
    val poaDocumentsAllowed: Map<String, CountryPoaDocumentsRaw>? = null,
    @SerializedName("poa_languages_allowed")
    val poaLanguagesAllowed: Map<String, Int>? = null,
    @SerializedName("document_ai_documents")
    val documentAiDocuments: List<DocumentAiDocumentRaw>? = null,
    @SerializedName("document_ai_status")
    val documentAiStatus: String? = null,
    @SerializedName("uploaded_document_keys")
    val uploadedDocumentKeys: List<String>? = null,
    @SerializedName("required_document_keys")
    val requiredDocumentKeys: List<String>? = null,
    @SerializedName("rejection")
    val rejection: DocumentAiRejection? = null,
    @SerializedName("phone_number")
    val phoneNumber: String? = null,
    @SerializedName("phone_max_retries")
    val phoneMaxRetries: Int? = null,
    @SerializedName("phone_max_check_attempts")
    val phoneMaxCheckAttempts: Int? = null,
    @SerializedName("phone_allowed_channels")
    val phoneAllowedChannels: Map<String, PhoneCountryChannelsRaw>? = null,
    @SerializedName("email_address")
    val emailAddress: String? = null,
    @SerializedName("only_corporate_emails_allowed")
    val onlyCorporateEmailsAllowed: Boolean? = null,
    @SerializedName("email_alphanumeric_code")
    val emailAlphanumericCode: Boolean? = null,
    @SerializedName("questionnaire")
    val questionnaire: QuestionnaireRaw? = null,
    @SerializedName("country_expected")
    val countryExpected: String? = null,
    @SerializedName("country")
    val country: String? = null,

    // KYB fields, applied to the session data only on KYB steps.

    @SerializedName("kyb_company")
    val kybCompany: KybCompanySummaryRaw? = null,

    @SerializedName("kyb_registry_sub_step")
    val kybRegistrySubStep: String? = null,

    @SerializedName("kyb_accepted_countries")
    val kybAcceptedCountries: List<String>? = null,

    @SerializedName("kyb_required_document_groups")
    val kybRequiredDocumentGroups: List<String>? = null,

    @SerializedName("kyb_document_subtype_config")
    val kybDocumentSubtypeConfig: Map<String, KybDocSubtypeConfigRaw>? = null,

    @SerializedName("kyb_document_requirements")
    val kybDocumentRequirements: KybDocumentRequirements? = null,

    @SerializedName("kyb_ubo_ownership_threshold")
    val kybUboOwnershipThreshold: Double? = null,

    @SerializedName("kyb_shareholder_ownership_threshold")
    val kybShareholderOwnershipThreshold: Double? = null,

    @SerializedName("kyb_key_people_prefill_from_registry")
    val kybKeyPeoplePrefillFromRegistry: Boolean? = null,

    /** Person field schemas, passed through as-is. */
    @SerializedName("kyb_key_people_person_fields")
    val kybKeyPeoplePersonFields: List<Any>? = null,

    /** Company field schemas, passed through as-is. */
    @SerializedName("kyb_key_people_company_fields")
    val kybKeyPeopleCompanyFields: List<Any>? = null,

    @SerializedName("kyb_key_people_ownership_required")
    val kybKeyPeopleOwnershipRequired: Boolean? = null,

    @SerializedName("kyb_role_settings")
    val kybRoleSettings: List<KybRoleSettingRaw>? = null,

    @SerializedName("prefilled_parties")
    val prefilledParties: List<KybPrefilledPartyRaw>? = null,

    @SerializedName("key_people_pending")
    val keyPeoplePending: List<KeyPeoplePendingRaw>? = null,
) {
    /**
     * Parse next_step string to SessionCurrentStep enum.
     */
    val nextStepEnum: SessionCurrentStep
        get() = SessionCurrentStep.from(nextStep)

    /** Check if back scan is needed. */
    val needsBackScan: Boolean
        get() = nextStepEnum == SessionCurrentStep.OCR_BACK

    /**
     * Apply next-step response data to session configuration.
     * Updates the SessionStepData with the fields relevant to the next step.
     */
    internal fun applyTo(data: SessionStepData): SessionStepData {
        // Each setter's return value is reassigned here, so later setters build on earlier results
        // and the last value is what the caller receives.
        var updatedData = data

        // nextStepEnum is parsed from nextStep each time it is read. Steps not matched below fall
        // to the empty else branch, so on those steps only the step-independent fields further
        // down take effect.
        when (nextStepEnum) {
            // The front and back OCR steps share one configuration, so a back-scan reply can
            // refresh the same capture settings as the front.
            SessionCurrentStep.OCR, SessionCurrentStep.OCR_BACK -> {
                documentsAllowed?.let {
                    // The raw per-country map is converted with DocumentsAllowed.from before
                    // storing. An empty map is still non-null and is applied.
                    updatedData = updatedData.withUpdatedDocumentsAllowed(DocumentsAllowed.from(it))
                }
                imageCaptureMethodsAllowed?.let {
                    // The raw strings go through ImageCaptureMethod.fromList before storing.
                    updatedData = updatedData.withUpdatedImageCaptureMethods(
                        ImageCaptureMethod.fromList(it)
                    )
                }
                isImageCaptureReviewScreenEnabled?.let {
                    updatedData = updatedData.withUpdatedImageCaptureReviewScreenEnabled(it)
                }
                isDocumentSelfiePortraitMatchEnabled?.let {
                    updatedData = updatedData.withUpdatedDocumentSelfiePortraitMatchEnabled(it)
                }
                documentAudioRecordingEnabled?.let {
                    updatedData = updatedData.withUpdatedDocumentAudioRecordingEnabled(it)
                }
                // countryExpected is read only on the OCR steps and on proof of address, so on any
                // other step a value sent by the server is ignored.
                countryExpected?.let {
                    updatedData = updatedData.withUpdatedCountryExpected(it)
                }
            }
            // These four steps share one block, so they all refresh the same liveness, privacy and
            // audio settings.
            SessionCurrentStep.FACE, SessionCurrentStep.LIVENESS,
            SessionCurrentStep.FACE_MATCH, SessionCurrentStep.AGE_ESTIMATION -> {
                faceLivenessMethod?.let {
                    // LivenessMethod.from can yield null, and an unrecognised method string then
                    // leaves the current method in place instead of clearing it.
                    LivenessMethod.from(it)?.let { method ->
                        updatedData = updatedData.withUpdatedFaceLivenessMethod(method)
                    }
                }
                facePrivacyModeEnabled?.let {
                    updatedData = updatedData.withUpdatedFacePrivacyMode(it)
                }
                faceAudioRecordingEnabled?.let {
                    updatedData = updatedData.withUpdatedFaceAudioRecordingEnabled(it)
                }
            }
            SessionCurrentStep.PROOF_OF_ADDRESS -> {
                poaDocumentsAllowed?.let {
                    // When PoaDocumentsAllowed.from yields null, the existing allowed
                    // proof-of-address documents stay unchanged.
                    PoaDocumentsAllowed.from(it)?.let { poaDocs ->
                        updatedData = updatedData.withUpdatedPoaDocumentsAllowed(poaDocs)
                    }
                }
                poaLanguagesAllowed?.let {
                    // Each language flag becomes true only when its number is exactly 1. For
                    // example, {"en": 1, "fr": 0, "de": 2} becomes {"en": true, "fr": false, "de":
                    // false}.
                    val languages = it.mapValues { it.value == 1 }
                    updatedData = updatedData.withUpdatedPoaLanguagesAllowed(languages)
                }
                countryExpected?.let {
                    updatedData = updatedData.withUpdatedCountryExpected(it)
                }
            }
            SessionCurrentStep.PHONE, SessionCurrentStep.PHONE_VERIFICATION -> {
                // allowedChannels is null whenever the raw channel map is absent, which is what
                // the check below tests.
                val allowedChannels = phoneAllowedChannels?.let { PhoneAllowedChannels.from(it) }
                // The four phone settings are written in one call, made only when at least one is
                // present. For example, a reply carrying only phoneMaxRetries = 3 keeps the
                // current number, check-attempt limit and channels, because each missing argument
                // falls back to updatedData's own value.
                if (allowedChannels != null || phoneNumber != null || phoneMaxRetries != null || phoneMaxCheckAttempts != null) {
                    updatedData = updatedData.withUpdatedPhoneConfig(
                        phoneNumber = phoneNumber ?: updatedData.phoneNumber,
                        maxRetries = phoneMaxRetries ?: updatedData.phoneMaxRetries,
                        maxCheckAttempts = phoneMaxCheckAttempts ?: updatedData.phoneMaxCheckAttempts,
                        allowedChannels = allowedChannels ?: updatedData.phoneAllowedChannels
                    )
                }
            }
            SessionCurrentStep.EMAIL, SessionCurrentStep.EMAIL_VERIFICATION -> {
                // The email settings are applied independently of each other, so a reply may
                // change only the corporate-only flag and leave the stored address as it was.
                emailAddress?.let {
                    updatedData = updatedData.withUpdatedEmail(it)
                }
                onlyCorporateEmailsAllowed?.let {
                    updatedData = updatedData.withUpdatedOnlyCorporateEmailsAllowed(it)
                }
                emailAlphanumericCode?.let {
                    updatedData = updatedData.withUpdatedEmailAlphanumericCode(it)
                }
            }
            SessionCurrentStep.DOCUMENT_AI -> {
                documentAiDocuments?.let {
                    // Only the document list is stored on this step, after conversion of the raw
                    // entries through DocumentAiDocument.from.
                    updatedData = updatedData.withUpdatedDocumentAiDocuments(DocumentAiDocument.from(it))
                }
            }
            SessionCurrentStep.QUESTIONNAIRE -> {
                questionnaire?.let {
                    // The raw questionnaire is converted with Questionnaire.from before storing.
                    updatedData = updatedData.withUpdatedQuestionnaire(Questionnaire.from(it))
                }
            }
            // All four KYB steps share this block, so a reply for any of them can refresh any KYB
            // setting.
            SessionCurrentStep.KYB_REGISTRY,
            SessionCurrentStep.KYB_DOCUMENTS,
            SessionCurrentStep.KYB_KEY_PEOPLE,
            SessionCurrentStep.KYB_COMPANY_AML -> {
                // Merge KYB fields into the existing data; absent fields keep their current values.
                kybCompany?.let { updatedData = updatedData.withUpdatedKybCompany(it) }
                // These settings are stored as received, without conversion into other model
                // types.
                kybRegistrySubStep?.let { updatedData = updatedData.withUpdatedKybRegistrySubStep(it) }
                kybAcceptedCountries?.let { updatedData = updatedData.withUpdatedKybAcceptedCountries(it) }
                kybRequiredDocumentGroups?.let { updatedData = updatedData.withUpdatedKybRequiredDocumentGroups(it) }
                kybDocumentSubtypeConfig?.let { updatedData = updatedData.withUpdatedKybDocumentSubtypeConfig(it) }
                kybDocumentRequirements?.let { updatedData = updatedData.withUpdatedKybDocumentRequirements(it) }
                kybRoleSettings?.let { updatedData = updatedData.withUpdatedKybRoleSettings(it) }
                // Each raw party is converted through KybPrefilledParty.from. An empty list is
                // non-null, so it replaces any parties already stored.
                prefilledParties?.let {
                    updatedData = updatedData.withUpdatedKybPrefilledParties(
                        it.map { raw -> KybPrefilledParty.from(raw) },
                    )
                }
                // The six key-people settings are written in one call, made only if at least one
                // arrived. For example, a reply with only kybUboOwnershipThreshold = 25.0 sets
                // that threshold and passes the current values back in for the other five.
                if (kybUboOwnershipThreshold != null
                    || kybShareholderOwnershipThreshold != null
                    || kybKeyPeoplePrefillFromRegistry != null
                    || kybKeyPeoplePersonFields != null
                    || kybKeyPeopleCompanyFields != null
                    || kybKeyPeopleOwnershipRequired != null
                ) {
                    // The person and company field schemas are passed through untyped, as declared
                    // on the properties.
                    updatedData = updatedData.withUpdatedKybKeyPeopleConfig(
                        uboThreshold = kybUboOwnershipThreshold
                            ?: updatedData.kybUboOwnershipThreshold,
                        shareholderThreshold = kybShareholderOwnershipThreshold
                            ?: updatedData.kybShareholderOwnershipThreshold,
                        prefillFromRegistry = kybKeyPeoplePrefillFromRegistry
                            ?: updatedData.kybKeyPeoplePrefillFromRegistry,
                        personFields = kybKeyPeoplePersonFields
                            ?: updatedData.kybKeyPeoplePersonFields,
                        companyFields = kybKeyPeopleCompanyFields
                            ?: updatedData.kybKeyPeopleCompanyFields,
                        ownershipRequired = kybKeyPeopleOwnershipRequired
                            ?: updatedData.kybKeyPeopleOwnershipRequired,
                    )
                }
            }
            else -> {}
        }

        // Fields applied regardless of the next step
        keyPeoplePending?.let {
            // Pending key people are converted through KeyPeoplePending.from and stored on every
            // step, KYB or not. An empty list replaces the stored one.
            updatedData = updatedData.withUpdatedKeyPeoplePending(it.map { raw -> KeyPeoplePending.from(raw) })
        }

        // The MRZ key and the NFC-skip flag are applied here on any step, not inside the OCR
        // branch.
        mrzKey?.let { updatedData = updatedData.withUpdatedMrzKey(it) }
        allowNfcSkip?.let { updatedData = updatedData.withUpdatedAllowNfcSkip(it) }
        // The environment and sandbox scenario strings are stored unchanged whenever present.
        environment?.let { updatedData = updatedData.withUpdatedEnvironment(it) }
        sandboxScenario?.let { updatedData = updatedData.withUpdatedSandboxScenario(it) }
        documentType?.let {
            // When fromApiString yields null for an unrecognised type string, the stored document
            // type is left as it was.
            me.didit.sdk.models.DocumentType.fromApiString(it)?.let { type ->
                updatedData = updatedData.withUpdatedDocumentType(type)
            }
        }
        // country is stored on every step, unlike countryExpected, which only the OCR and
        // proof-of-address branches apply.
        country?.let { updatedData = updatedData.withUpdatedCountry(it) }

        // Update current step
        updatedData = updatedData.withUpdatedCurrentStep(nextStepEnum)

        // The status is applied after the current step is set. When SessionStatus.fromJsonValue
        // yields null, the previous status stays.
        status?.let {
            SessionStatus.fromJsonValue(it)?.let { status ->
                updatedData = updatedData.withUpdatedStatus(status)
            }
        }

        // The result carries the parsed next step as its current step even when no other field was
        // present.
        return updatedData
    }

    /**
     * Check if the document step is complete.
     */
    val isDocumentComplete: Boolean
        get() = nextStepEnum != SessionCurrentStep.OCR && nextStepEnum != SessionCurrentStep.OCR_BACK
}
