/*
 * Runs the KYB part of a verification session as a state holder that screens observe through
 * read-only StateFlows. Each user action calls KybApi on the IO dispatcher, stores the result in a
 * flow, and moves `currentScreen` forward. The backend's next step is mapped to a KYB screen, or
 * the flow hands off through `onComplete`/`onResponse` once a non-KYB step comes back. `start`
 * should run first, because it seeds `sessionData` and `currentApiStep`, which the polling and
 * recovery logic compare against. Failed submits go through StepRecovery, which re-reads the
 * server's step before an error is shown.
 */
package me.didit.sdk.features.kyb

import android.util.Log

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import me.didit.sdk.DiditSdk
import me.didit.sdk.core.network.KybApi
import me.didit.sdk.core.network.StepRecovery
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.SessionStatus
import me.didit.sdk.models.kyb.KybCheckResponse
import me.didit.sdk.models.kyb.KybCompanyData
import me.didit.sdk.models.kyb.KybCompanySearchResult
import me.didit.sdk.models.kyb.KybDocumentUploadResponse
import me.didit.sdk.models.kyb.KybKeyPeopleSubmitPayload
import me.didit.sdk.models.kyb.KybSearchPayload
import me.didit.sdk.models.kyb.KybSearchResponse
import me.didit.sdk.models.kyb.KybSelectPayload
import me.didit.sdk.models.kyb.KybSubmitPayload
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.models.session.SessionStepData

/**
 * KYB flow coordinator.
 * Drives the KYB screens (search, results, confirmation, processing,
 * key people, associated parties and documents) from the backend's steps.
 */
class KybCoordinator {

    // MARK: - Navigation State

    private val _currentScreen = MutableStateFlow(KybScreen.SEARCH)
    /**
     * Starts on SEARCH and keeps that value until `start`, a request result or `navigateTo`
     * changes it.
     */
    val currentScreen: StateFlow<KybScreen> = _currentScreen.asStateFlow()

    // MARK: - Business Flow State

    private val _searchResponse = MutableStateFlow<KybSearchResponse?>(null)
    /**
     * Set by `performSearch`, merged by `pollSearchStatus` and cleared by `goBackToSearch`.
     */
    val searchResponse: StateFlow<KybSearchResponse?> = _searchResponse.asStateFlow()

    private val _selectedCompany = MutableStateFlow<KybCompanySearchResult?>(null)
    /**
     * Assigned before the select request is sent, so it stays set even when that request fails.
     */
    val selectedCompany: StateFlow<KybCompanySearchResult?> = _selectedCompany.asStateFlow()

    private val _kybCheck = MutableStateFlow<KybCheckResponse?>(null)
    /**
     * Filled only by a successful `selectCompany`.
     */
    val kybCheck: StateFlow<KybCheckResponse?> = _kybCheck.asStateFlow()

    /** Search context kept for later searches. */
    private val _searchCountry = MutableStateFlow<String?>(null)
    /**
     * Set by `searchCompany`, or by `start` from the resolved company's country when resuming to
     * CONFIRMATION. `searchSavedRegistrationNumberAsCompanyName` reuses it.
     */
    val searchCountry: StateFlow<String?> = _searchCountry.asStateFlow()

    private val _searchCompanyName = MutableStateFlow("")
    /**
     * Holds the raw, untrimmed input, so the search screen can show it again exactly as typed.
     */
    val searchCompanyName: StateFlow<String> = _searchCompanyName.asStateFlow()

    private val _searchRegistrationNumber = MutableStateFlow("")
    val searchRegistrationNumber: StateFlow<String> = _searchRegistrationNumber.asStateFlow()

    /** Loading & error state. */
    private val _isLoading = MutableStateFlow(false)
    /**
     * Raised around the search, select, submit and upload requests only. `pollSearchStatus` and
     * the refresh and poll methods leave it untouched.
     */
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    /**
     * Cleared when each user-triggered request starts. It is set from `Throwable.message`, so it
     * can still be null after a failure.
     */
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    /** Document upload response. */
    private val _documentUploadResponse = MutableStateFlow<KybDocumentUploadResponse?>(null)
    val documentUploadResponse: StateFlow<KybDocumentUploadResponse?> = _documentUploadResponse.asStateFlow()

    /** Live session view for polling and internal step routing. */
    private val _sessionData = MutableStateFlow<SessionStepData?>(null)
    /**
     * Updated by `start`, `refreshSession`, `pollCompanyAmlAdvance` and
     * `updateSessionFromResponse`. Readers fall back to `DiditSdk.sessionStepData` while this is
     * null.
     */
    internal val sessionData: StateFlow<SessionStepData?> = _sessionData.asStateFlow()

    // MARK: - Callbacks

    private var onComplete: ((SessionCurrentStep) -> Unit)? = null
    /**
     * When set, this takes precedence over `onComplete` for completions that carry a full
     * NextStepResponse.
     */
    private var onResponse: ((NextStepResponse) -> Unit)? = null
    /**
     * Fired only by `navigateToKybStep`. The initial routing in `start` does not trigger it.
     */
    private var onStepChanged: ((SessionCurrentStep) -> Unit)? = null

    // MARK: - Internal

    private var currentApiStep: SessionCurrentStep = SessionCurrentStep.KYB_REGISTRY

    /**
     * Read fresh on every request. If the SDK has no token, an empty string is sent.
     */
    private val sessionToken: String
        get() = DiditSdk.sessionToken ?: ""

    // MARK: - Callback setters

    fun setOnComplete(callback: (SessionCurrentStep) -> Unit) {
        // Each setter replaces any earlier callback. Set them before a request can complete,
        // because a completion that arrives with no callback set is dropped.
        onComplete = callback
    }

    fun setOnResponse(callback: (NextStepResponse) -> Unit) {
        onResponse = callback
    }

    fun setOnStepChanged(callback: (SessionCurrentStep) -> Unit) {
        onStepChanged = callback
    }

    fun clearError() {
        _errorMessage.value = null
    }

    /**
     * Start the KYB flow with an initial step.
     */
    internal fun start(step: SessionCurrentStep, stepData: SessionStepData? = null) {
        // `currentApiStep` is recorded before the null check. If neither `stepData` nor the SDK
        // cache has data, the method returns here and leaves the screen unchanged.
        currentApiStep = step
        _sessionData.value = stepData ?: DiditSdk.sessionStepData ?: return
        val sessionData = _sessionData.value ?: return

        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "[KybCoordinator] Starting: step=${step.value}, status=${sessionData.status}")
        }

        // Resume to ASSOCIATED_PARTIES if the finished session still awaits the user.
        if (isAwaitingAssociatedParties(sessionData)) {
            if (SdkLogger.isEnabled) {
                Log.i("DiditSDK", "[KybCoordinator] Resuming to ASSOCIATED_PARTIES (awaiting user)")
            }
            _currentScreen.value = KybScreen.ASSOCIATED_PARTIES
            return
        }

        // This check runs before the step switch, so a FINISHED session awaiting the user
        // overrides whatever step was passed in.
        when (step) {
            // Mirrors `navigateToKybStep`, but does not fire `onStepChanged`. Unknown steps fall
            // back to SEARCH instead of completing.
            SessionCurrentStep.KYB_REGISTRY -> {
                // When the registry step is at `confirmation` and a company was already
                // resolved, go straight to the Confirmation screen.
                if (sessionData.kybRegistrySubStep == "confirmation" && sessionData.kybCompany != null) {
                    // The country is restored so that later searches from the confirmation screen
                    // have a country code.
                    _searchCountry.value = sessionData.kybCompany?.countryCode
                    if (SdkLogger.isEnabled) {
                        Log.i("DiditSDK", "[KybCoordinator] Resuming to CONFIRMATION (company already resolved)")
                    }
                    _currentScreen.value = KybScreen.CONFIRMATION
                } else {
                    _currentScreen.value = KybScreen.SEARCH
                }
            }
            SessionCurrentStep.KYB_COMPANY_AML -> {
                _currentScreen.value = KybScreen.PROCESSING
            }
            SessionCurrentStep.KYB_KEY_PEOPLE -> {
                _currentScreen.value = KybScreen.KEY_PEOPLE_CONFIRMATION
            }
            SessionCurrentStep.KYB_DOCUMENTS -> {
                _currentScreen.value = KybScreen.DOCUMENTS
            }
            else -> {
                _currentScreen.value = KybScreen.SEARCH
            }
        }
    }

    // MARK: - Company Search

    /**
     * Search for companies.
     */
    suspend fun searchCompany(countryCode: String, companyName: String, registrationNumber: String) {
        // The raw inputs are saved before trimming, so they persist even when the request fails.
        _searchCountry.value = countryCode
        _searchCompanyName.value = companyName
        _searchRegistrationNumber.value = registrationNumber

        val trimmedName = companyName.trim()
        // A name shorter than three characters after trimming is sent as null. For example, `" Ab
        // "` becomes `"Ab"`, which has length 2 and is dropped, while `"Acme"` is kept.
        val name = if (trimmedName.length >= 3) trimmedName else null
        val trimmedReg = registrationNumber.trim()
        // A blank registration number is sent as null rather than as an empty string.
        val reg = trimmedReg.ifBlank { null }

        val payload = KybSearchPayload(
            countryCode = countryCode,
            name = name,
            registrationNumber = reg
        )
        performSearch(payload)
    }

    /**
     * Use the saved registration number as the company name for a new search.
     */
    suspend fun searchSavedRegistrationNumberAsCompanyName() {
        // A missing country becomes an empty string in the payload.
        val country = _searchCountry.value
        val reg = _searchRegistrationNumber.value.trim()
        // The trimmed registration number goes into the name field. The three-character minimum
        // from `searchCompany` is not applied here.
        val payload = KybSearchPayload(
            countryCode = country ?: "",
            name = reg
        )
        performSearch(payload)
    }

    private suspend fun performSearch(payload: KybSearchPayload) {
        // Loading is cleared after the call returns, whatever the outcome.
        _isLoading.value = true
        _errorMessage.value = null

        // Only the network call runs on IO. The flow updates happen back on the caller's context.
        val result = withContext(Dispatchers.IO) {
            KybApi.kybSearch(sessionToken, payload)
        }

        _isLoading.value = false

        result.onSuccess { response ->
            _searchResponse.value = response
            // Only success moves the user to RESULTS. On failure the screen stays put and an error
            // message is set.
            _currentScreen.value = KybScreen.RESULTS
        }.onFailure { error ->
            if (SdkLogger.isEnabled) {
                Log.v("DiditSDK", "[KybCoordinator] Search failed: ${error.message}")
            }
            _errorMessage.value = error.message
        }
    }

    /**
     * Poll for the contextual search status.
     */
    suspend fun pollSearchStatus(): KybSearchResponse? {
        // Failures are not surfaced: the method returns null and the stored response is left
        // unchanged.
        val result = withContext(Dispatchers.IO) {
            KybApi.kybSearchStatus(sessionToken)
        }
        return result.getOrNull()?.let { response ->
            val searchedBy = response.searchedBy ?: _searchResponse.value?.searchedBy
            val updated = response.copy(searchedBy = searchedBy)
            _searchResponse.value = updated
            // Returns the unmerged response, so the caller sees `searchedBy` exactly as the server
            // sent it, while the flow holds the merged copy.
            response
        }
    }

    fun goBackToResults() {
        _currentScreen.value = KybScreen.RESULTS
    }

    /**
     * Results and the selection are cleared, but the typed inputs and country are kept for the
     * next search.
     */
    fun goBackToSearch() {
        _searchResponse.value = null
        _selectedCompany.value = null
        _currentScreen.value = KybScreen.SEARCH
    }

    // MARK: - Company Selection

    /**
     * Select a company from search results.
     */
    suspend fun selectCompany(company: KybCompanySearchResult) {
        _isLoading.value = true
        _errorMessage.value = null
        _selectedCompany.value = company

        val payload = KybSelectPayload(kybResponseId = company.kybResponseId)

        val result = withContext(Dispatchers.IO) {
            KybApi.kybSelect(sessionToken, payload)
        }

        _isLoading.value = false

        result.onSuccess { response ->
            _kybCheck.value = response
            // CONFIRMATION is reached only after the backend returns a check for the selected
            // company.
            _currentScreen.value = KybScreen.CONFIRMATION
        }.onFailure { error ->
            if (SdkLogger.isEnabled) {
                Log.v("DiditSDK", "[KybCoordinator] Select failed: ${error.message}")
            }
            _errorMessage.value = error.message
        }
    }

    // MARK: - Submit Company Data

    /**
     * Submit company data, then route by next_step.
     */
    internal suspend fun submitCompany(companyData: KybCompanyData) {
        _isLoading.value = true
        _errorMessage.value = null

        // The SDK's current language is sent as the locale with the company data.
        val payload = KybSubmitPayload(
            companyData = companyData,
            locale = DiditSdk.languageCode
        )

        val result = withContext(Dispatchers.IO) {
            KybApi.kybSubmit(sessionToken, payload)
        }

        _isLoading.value = false

        result.onSuccess { response ->
            handleNextStepResponse(response)
        }.onFailure { error ->
            if (SdkLogger.isEnabled) {
                Log.v("DiditSDK", "[KybCoordinator] Submit failed: ${error.message}")
            }
            // The request may have reached the server; try to re-derive the current
            // step before surfacing the error.
            recoverAfterAmbiguousFailure(error, "kyb_submit")
        }
    }

    // MARK: - Key People Confirmation

    /**
     * Submit key people.
     */
    suspend fun submitKeyPeople(payload: KybKeyPeopleSubmitPayload) {
        _isLoading.value = true
        _errorMessage.value = null

        // The SDK language overrides any locale already present in the caller's payload.
        val payloadWithLang = payload.copy(locale = DiditSdk.languageCode)

        val result = withContext(Dispatchers.IO) {
            KybApi.kybSubmitKeyPeople(sessionToken, payloadWithLang)
        }

        _isLoading.value = false

        result.onSuccess { response ->
            // Show the Associated Parties screen when the session awaits the user
            // and key people are still pending.
            val responseStatus = response.status?.let { SessionStatus.fromJsonValue(it) }
            // This requires AWAITING_USER status together with a non-null `keyPeoplePending`; an
            // empty list still counts. The check runs before the general routing, which would
            // otherwise follow `next_step`.
            val shouldReturnForAssociatedParties =
                responseStatus == SessionStatus.AWAITING_USER &&
                    response.keyPeoplePending != null
            if (shouldReturnForAssociatedParties) {
                // Session data is refreshed before switching screens, so the Associated Parties
                // screen reads the pending list from this response.
                updateSessionFromResponse(response)
                _currentScreen.value = KybScreen.ASSOCIATED_PARTIES
                return@onSuccess
            }
            handleNextStepResponse(response)
        }.onFailure { error ->
            if (SdkLogger.isEnabled) {
                Log.v("DiditSDK", "[KybCoordinator] Key people submit failed: ${error.message}")
            }
            recoverAfterAmbiguousFailure(error, "kyb_key_people")
        }
    }

    // MARK: - Document Upload

    /**
     * Upload KYB documents and route by the response's next_step.
     */
    suspend fun uploadDocuments(files: List<File>): Result<KybDocumentUploadResponse> {
        // Returns the Result as well as updating state, so the caller can react to either outcome.
        _isLoading.value = true
        _errorMessage.value = null

        val result = withContext(Dispatchers.IO) {
            KybApi.kybUploadDocuments(
                sessionToken = sessionToken,
                documents = files,
                locale = DiditSdk.languageCode
            )
        }

        _isLoading.value = false

        result.onSuccess { response ->
            _documentUploadResponse.value = response

            // A null `next_step` leaves navigation unchanged. This success path does not apply the
            // response to the cached session data.
            response.nextStep?.let { nextStep ->
                // A next_step of KYB_DOCUMENTS keeps the current screen.
                if (nextStep != SessionCurrentStep.KYB_DOCUMENTS.value) {
                    val nextEnum = SessionCurrentStep.from(nextStep)
                    if (nextEnum.isKybStep) {
                        // Non-KYB steps go to `completeKyb(step)`, which calls `onComplete` only
                        // and never `onResponse`.
                        navigateToKybStep(nextEnum)
                    } else {
                        completeKyb(nextEnum)
                    }
                }
            }
        }.onFailure { error ->
            if (SdkLogger.isEnabled) {
                Log.v("DiditSDK", "[KybCoordinator] Document upload failed: ${error.message}")
            }
            recoverAfterAmbiguousFailure(error, "kyb_documents")
        }

        // Even on failure, the original error Result is returned after recovery has possibly
        // already navigated away.
        return result
    }

    // MARK: - Session refresh

    /**
     * Refresh the local session view without routing.
     */
    suspend fun refreshSession(reason: String) {
        // Stores the refreshed step data without changing the screen or firing callbacks.
        val refreshed = StepRecovery.refreshCurrentStepUntilSuccess(reason)
        _sessionData.value = refreshed
    }

    /**
     * While on KYB company AML, fetch the current step and route once it has advanced.
     */
    suspend fun pollCompanyAmlAdvance() {
        // Acts only while the last known API step is company AML, as set by `start` or
        // `navigateToKybStep`.
        if (currentApiStep != SessionCurrentStep.KYB_COMPANY_AML) return

        // A failed fetch or an unchanged step is ignored silently. In both cases the stored
        // session data is not replaced.
        val refreshed = StepRecovery.fetchCurrentStep("kyb_company_aml_poll") ?: return
        val newStep = refreshed.currentStep
        if (newStep == SessionCurrentStep.KYB_COMPANY_AML) return

        _sessionData.value = refreshed

        // The Associated Parties check comes first because FINISHED is not a KYB step and would
        // otherwise complete the flow. For example, a FINISHED step with AWAITING_USER status
        // shows ASSOCIATED_PARTIES instead of calling `onComplete`.
        when {
            isAwaitingAssociatedParties(refreshed) -> {
                _currentScreen.value = KybScreen.ASSOCIATED_PARTIES
            }
            isForwardOfCompanyAml(newStep) -> {
                navigateToKybStep(newStep)
            }
            // Other KYB steps keep the current screen.
            !newStep.isKybStep -> {
                completeKyb(newStep)
            }
        }
    }

    /** Steps that come after KYB company AML. */
    private fun isForwardOfCompanyAml(step: SessionCurrentStep): Boolean {
        return step == SessionCurrentStep.KYB_KEY_PEOPLE ||
            step == SessionCurrentStep.KYB_DOCUMENTS
    }

    /** Finished session that still awaits the user or has key people pending. */
    private fun isAwaitingAssociatedParties(data: SessionStepData): Boolean {
        if (data.currentStep != SessionCurrentStep.FINISHED) return false
        // Either condition qualifies. For example, FINISHED with any status and `keyPeoplePending
        // = ["x"]` gives true, while an empty list combined with a status other than AWAITING_USER
        // gives false.
        return data.status == SessionStatus.AWAITING_USER || data.keyPeoplePending.isNullOrEmpty() == false
    }

    // MARK: - Session-derived KYB fields

    /**
     * Accepted ISO country codes from the session's `kyb_accepted_countries`.
     * Returns empty list if not yet hydrated.
     */
    fun getAcceptedCountries(): List<String> {
        // Falls back to the SDK-level cache, so the country list is available before `start` has
        // run.
        return (_sessionData.value ?: DiditSdk.sessionStepData)?.kybAcceptedCountries
            ?: emptyList()
    }

    /**
     * Required document group IDs.
     * Returns empty list if session data hasn't been hydrated yet.
     */
    fun getRequiredDocumentGroups(): List<String> =
        _sessionData.value?.kybRequiredDocumentGroups ?: emptyList()

    /**
     * Cached session step data.
     * Falls back to the SDK-level cache if the coordinator hasn't been hydrated yet.
     */
    internal fun getSessionStepData(): SessionStepData? = _sessionData.value ?: DiditSdk.sessionStepData

    // MARK: - Navigation helpers

    fun navigateTo(screen: KybScreen) {
        // Sets the screen directly, without changing `currentApiStep` or firing `onStepChanged`.
        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "[KybCoordinator] Navigating to $screen")
        }
        _currentScreen.value = screen
    }

    // MARK: - Internal step navigation

    private fun handleNextStepResponse(response: NextStepResponse) {
        // The session is updated before routing, so any callback or screen triggered below sees
        // the merged data.
        updateSessionFromResponse(response)
        val next = response.nextStepEnum
        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "[KybCoordinator] Next step: ${next.value}")
        }

        // A FINISHED step with AWAITING_USER status stays inside KYB on Associated Parties. Any
        // other FINISHED status falls through to completion.
        if (next == SessionCurrentStep.FINISHED) {
            val status = response.status?.let { SessionStatus.fromJsonValue(it) }
            if (status == SessionStatus.AWAITING_USER) {
                _currentScreen.value = KybScreen.ASSOCIATED_PARTIES
                return
            }
        }

        if (next.isKybStep) {
            navigateToKybStep(next)
        } else {
            // This overload passes the whole response to `onResponse` when one is set.
            completeKyb(response)
        }
    }

    private fun navigateToKybStep(step: SessionCurrentStep) {
        // The API step is recorded and listeners are notified before the screen changes.
        currentApiStep = step
        onStepChanged?.invoke(step)

        when (step) {
            SessionCurrentStep.KYB_REGISTRY -> {
                _currentScreen.value = KybScreen.SEARCH
            }
            SessionCurrentStep.KYB_COMPANY_AML -> {
                _currentScreen.value = KybScreen.PROCESSING
            }
            SessionCurrentStep.KYB_KEY_PEOPLE -> {
                _currentScreen.value = KybScreen.KEY_PEOPLE_CONFIRMATION
            }
            SessionCurrentStep.KYB_DOCUMENTS -> {
                _currentScreen.value = KybScreen.DOCUMENTS
            }
            else -> {
                // A non-KYB step passed in here ends the flow through the step-only completion
                // path.
                completeKyb(step)
            }
        }
    }

    private fun completeKyb(nextStep: SessionCurrentStep) {
        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "[KybCoordinator] KYB flow complete, next step: ${nextStep.value}")
        }
        // Only `onComplete` is invoked. Nothing happens if it is not set.
        onComplete?.invoke(nextStep)
    }

    private suspend fun recoverAfterAmbiguousFailure(error: Throwable, reason: String) {
        // Errors that StepRecovery does not treat as ambiguous are shown right away.
        if (!StepRecovery.shouldRecoverAfterPostFailure(error)) {
            _errorMessage.value = error.message
            return
        }

        val refreshed = StepRecovery.refreshCurrentStepUntilSuccess(reason)
        val nextStep = refreshed.currentStep

        // If the server has already moved past KYB, the flow completes without showing the error.
        if (!nextStep.isKybStep) {
            completeKyb(nextStep)
            return
        }

        // A different KYB step means the request took effect, so the flow navigates on and drops
        // the error. For example, a submit at KYB_REGISTRY that fails but refreshes to
        // KYB_COMPANY_AML shows PROCESSING with no error. If the step is unchanged, the error is
        // shown.
        if (nextStep != currentApiStep) {
            navigateToKybStep(nextStep)
            return
        }

        _errorMessage.value = error.message
    }

    private fun completeKyb(response: NextStepResponse) {
        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "[KybCoordinator] KYB flow complete, next step: ${response.nextStepEnum.value}")
        }

        // `onResponse` wins over `onComplete`. If neither is set, the response is dropped
        // silently.
        val callback = onResponse
        if (callback != null) {
            callback(response)
        } else {
            val completeStep = onComplete
            if (completeStep != null) {
                completeStep(response.nextStepEnum)
            }
        }
    }

    private fun updateSessionFromResponse(response: NextStepResponse) {
        // Without SDK-level session data, neither the SDK cache nor the local flow is updated.
        val current = DiditSdk.sessionStepData ?: return
        val updated = response.applyTo(current)
        // Both the SDK cache and the local flow are written, so the two stay in sync.
        DiditSdk.updateSessionStepData(updated)
        _sessionData.value = updated
    }
}
