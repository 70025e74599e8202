/*
 * Holds one session step response as Gson decodes it from JSON, matching each snake_case key given
 * in @SerializedName to a camelCase Kotlin property. A single flat record carries the settings for
 * many kinds of step: identity documents, face liveness, proof of address, document AI, phone,
 * email, questionnaire, MRZ and NFC, resubmission and KYB. Nested payloads decode into the Raw
 * types of this package and of the kyb package. Only the session id, current step, status and
 * features fields are declared non-null. Every other field is optional, so readers check
 * currentStep and null-check each field they use.
 */
package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName
import me.didit.sdk.models.kyb.KeyPeoplePendingRaw
import me.didit.sdk.models.kyb.KybCompanySummaryRaw
import me.didit.sdk.models.kyb.KybDocSubtypeConfigRaw
import me.didit.sdk.models.kyb.KybDocumentRequirements
import me.didit.sdk.models.kyb.KybExpectedDetailsRaw
import me.didit.sdk.models.kyb.KybPrefilledPartyRaw
import me.didit.sdk.models.kyb.KybRoleSettingRaw

/**
 * Every optional parameter defaults to null, so Kotlin code can build an instance from the four
 * required values plus only the fields one step needs. As a data class, it gets equals, hashCode
 * and copy over all these properties, so copy can replace one setting and keep the rest. Map-typed
 * fields such as documentsAllowed, poaDocumentsAllowed and phoneAllowedChannels are keyed by
 * strings taken as they stand from the payload. The two key-people field lists are typed
 * List<Any>, so Gson decodes their elements without a target class, turning JSON objects into maps
 * and JSON numbers into Double values.
 */
data class SessionStepRaw(
    @SerializedName("session_id") val sessionId: String,
    @SerializedName("current_step") val currentStep: String,
    @SerializedName("status") val status: String,
    @SerializedName("features") val features: String,
    @SerializedName("white_label_customization") val whiteLabelCustomization: WhiteLabelCustomizationRaw? = null,
    @SerializedName("environment") val environment: String? = null,
    @SerializedName("sandbox_scenario") val sandboxScenario: String? = null,
    @SerializedName("documents_allowed") val documentsAllowed: Map<String, CountryDocumentsRaw>? = null,
    @SerializedName("expected_document_types") val expectedDocumentTypes: List<String>? = null,
    @SerializedName("country") val country: String? = null,
    @SerializedName("country_expected") val countryExpected: String? = null,
    @SerializedName("document_type") val documentType: String? = null,
    @SerializedName("image_capture_methods_allowed") val imageCaptureMethodsAllowed: List<String>? = null,
    @SerializedName("is_image_capture_review_screen_enabled") val isImageCaptureReviewScreenEnabled: Boolean? = null,
    @SerializedName("is_document_selfie_portrait_match_enabled") val isDocumentSelfiePortraitMatchEnabled: Boolean? = null,
    @SerializedName("document_audio_recording_enabled") val documentAudioRecordingEnabled: Boolean? = null,
    @SerializedName("face_liveness_method") val faceLivenessMethod: String? = null,
    @SerializedName("face_privacy_mode_enabled") val facePrivacyModeEnabled: Boolean? = null,
    @SerializedName("face_audio_recording_enabled") val faceAudioRecordingEnabled: Boolean? = null,
    @SerializedName("poa_documents_allowed") val poaDocumentsAllowed: Map<String, CountryPoaDocumentsRaw>? = null,
    @SerializedName("poa_languages_allowed") val poaLanguagesAllowed: Map<String, Int>? = null,
    @SerializedName("document_ai_documents") val documentAiDocuments: List<DocumentAiDocumentRaw>? = null,
    @SerializedName("phone_number") val phoneNumber: String? = null,
    @SerializedName("phone_max_retries") val phoneMaxRetries: Int? = null,
    @SerializedName("phone_max_check_attempts") val phoneMaxCheckAttempts: Int? = null,
    @SerializedName("phone_allowed_channels") val phoneAllowedChannels: Map<String, PhoneCountryChannelsRaw>? = null,
    @SerializedName("email") val email: String? = null,
    @SerializedName("only_corporate_emails_allowed") val onlyCorporateEmailsAllowed: Boolean? = null,
    @SerializedName("email_alphanumeric_code") val emailAlphanumericCode: Boolean? = null,
    @SerializedName("questionnaire") val questionnaire: QuestionnaireRaw? = null,
    @SerializedName("mrz_key") val mrzKey: String? = null,
    @SerializedName("allow_nfc_skip") val allowNfcSkip: Boolean? = null,
    @SerializedName("resubmit_reasons") val resubmitReasons: Map<String, ResubmitReasonRaw>? = null,
    @SerializedName("kyb_company") val kybCompany: KybCompanySummaryRaw? = null,
    @SerializedName("kyb_registry_sub_step") val kybRegistrySubStep: String? = null,
    @SerializedName("kyb_accepted_countries") val kybAcceptedCountries: List<String>? = null,
    @SerializedName("kyb_expected_details") val kybExpectedDetails: KybExpectedDetailsRaw? = null,
    @SerializedName("kyb_required_document_groups") val kybRequiredDocumentGroups: List<String>? = null,
    @SerializedName("kyb_document_subtype_config") val kybDocumentSubtypeConfig: Map<String, KybDocSubtypeConfigRaw>? = null,
    @SerializedName("kyb_document_requirements") val kybDocumentRequirements: KybDocumentRequirements? = null,
    @SerializedName("kyb_ubo_ownership_threshold") val kybUboOwnershipThreshold: Double? = null,
    @SerializedName("kyb_shareholder_ownership_threshold") val kybShareholderOwnershipThreshold: Double? = null,
    @SerializedName("kyb_key_people_prefill_from_registry") val kybKeyPeoplePrefillFromRegistry: Boolean? = null,
    @SerializedName("kyb_key_people_person_fields") val kybKeyPeoplePersonFields: List<Any>? = null,
    @SerializedName("kyb_key_people_company_fields") val kybKeyPeopleCompanyFields: List<Any>? = null,
    @SerializedName("kyb_key_people_ownership_required") val kybKeyPeopleOwnershipRequired: Boolean? = null,
    @SerializedName("kyb_role_settings") val kybRoleSettings: List<KybRoleSettingRaw>? = null,
    @SerializedName("prefilled_parties") val prefilledParties: List<KybPrefilledPartyRaw>? = null,
    @SerializedName("key_people_pending") val keyPeoplePending: List<KeyPeoplePendingRaw>? = null,
)
