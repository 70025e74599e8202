package me.didit.sdk.features.questionnaire

import android.content.Context
import android.util.Log
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.core.network.ApiClient
import me.didit.sdk.core.network.ApiException
import me.didit.sdk.core.network.EventService
import me.didit.sdk.core.network.StepRecovery
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.questionnaire.utils.ConditionEvaluator
import me.didit.sdk.features.questionnaire.utils.QuestionnaireValidationError
import me.didit.sdk.features.questionnaire.utils.QuestionnaireValidator
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.QuestionType
import me.didit.sdk.models.session.Questionnaire
import me.didit.sdk.models.session.QuestionnaireAnswerValue
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.models.session.QuestionnaireSection
import me.didit.sdk.models.session.SessionCurrentStep

/**
 * Coordinator for the questionnaire flow.
 *
 * Manages state, validation, and navigation between questionnaire sections.
 */
class QuestionnaireCoordinator {

    /**
     * The scope runs on the main thread and is tied to this job. After cleanup() cancels the job,
     * anything launched here, including submit, never runs, so a coordinator cannot be reused once
     * cleaned up.
     */
    private val job = Job()
    private val scope = CoroutineScope(Dispatchers.Main + job)

    // ========================================================================
    // State
    // ========================================================================

    private val _questionnaire = MutableStateFlow<Questionnaire?>(null)
    val questionnaire: StateFlow<Questionnaire?> = _questionnaire.asStateFlow()

    /**
     * Keyed by question uuid. Branch conditions read answersByNodeId instead, which is rebuilt
     * from this map on each access.
     */
    private val _answers = MutableStateFlow<Map<String, QuestionnaireAnswerValue>>(emptyMap())
    val answers: StateFlow<Map<String, QuestionnaireAnswerValue>> = _answers.asStateFlow()

    private val _currentSectionIndex = MutableStateFlow(0)
    val currentSectionIndex: StateFlow<Int> = _currentSectionIndex.asStateFlow()

    private val _isSubmitting = MutableStateFlow(false)
    val isSubmitting: StateFlow<Boolean> = _isSubmitting.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    private val _validationErrors = MutableStateFlow<List<QuestionnaireValidationError>>(emptyList())
    val validationErrors: StateFlow<List<QuestionnaireValidationError>> = _validationErrors.asStateFlow()

    // ========================================================================
    // Inline Field Validation
    // ========================================================================

    private val _fieldErrors = MutableStateFlow<Map<String, String>>(emptyMap())
    val fieldErrors: StateFlow<Map<String, String>> = _fieldErrors.asStateFlow()

    /**
     * Uuid of the first field that failed the last validation, or null.
     * The UI scrolls this into view when set.
     */
    private val _scrollTargetFieldId = MutableStateFlow<String?>(null)
    val scrollTargetFieldId: StateFlow<String?> = _scrollTargetFieldId.asStateFlow()

    /**
     * Counter incremented each time validation fails with a field to scroll to.
     * `scrollTargetFieldId` stays the same when the same first-failing field
     * fails again, so the nonce lets observers react even if the target uuid
     * is identical.
     */
    private val _validationNonce = MutableStateFlow(0)
    val validationNonce: StateFlow<Int> = _validationNonce.asStateFlow()

    // ========================================================================
    // Callbacks
    // ========================================================================

    var onComplete: ((SessionCurrentStep) -> Unit)? = null
    var onResponse: ((NextStepResponse) -> Unit)? = null

    // ========================================================================
    // Computed Properties
    // ========================================================================

    /**
     * All questions indexed by UUID for quick lookup.
     */
    val questionsMap: Map<String, QuestionnaireQuestion>
        get() {
            // Rebuilt on every read. If two questions share a uuid, the later one wins.
            val q = _questionnaire.value ?: return emptyMap()
            val map = mutableMapOf<String, QuestionnaireQuestion>()
            for (section in q.sections) {
                for (question in section.items) {
                    map[question.uuid] = question
                }
            }
            return map
        }

    /**
     * Answers indexed by *node_id* (rather than the question UUID).
     *
     * Branch conditions and graph visibility are evaluated against this map.
     * It is rebuilt on every access.
     */
    val answersByNodeId: Map<String, QuestionnaireAnswerValue>
        get() {
            val q = _questionnaire.value ?: return emptyMap()
            val map = mutableMapOf<String, QuestionnaireAnswerValue>()
            for (section in q.sections) {
                for (question in section.items) {
                    // Questions without a nodeId, or not yet answered, never feed branch
                    // conditions or visibility.
                    val nodeId = question.nodeId ?: continue
                    val answer = _answers.value[question.uuid] ?: continue
                    map[nodeId] = answer
                }
            }
            return map
        }

    /**
     * Node IDs visible to the user, respecting graph conditions.
     * Returns null when there is no graph (fallback: all questions visible).
     */
    val visibleNodeIds: Set<String>?
        get() {
            val q = _questionnaire.value ?: return null
            val graph = q.graph ?: return null
            return ConditionEvaluator.getVisibleNodeIds(graph, answersByNodeId)
        }

    /**
     * Sections that are reachable under the current branching state.
     *
     * Walks the graph from `start_node`, taking only the visited path
     * and grouping questions by their `SECTION_HEADER` node. Questions
     * the graph never visited are dropped, and no empty section is built.
     *
     * Returns the questionnaire's sections unchanged when there is no graph
     * or no visible-node set.
     */
    val reachableSections: List<QuestionnaireSection>
        get() {
            val q = _questionnaire.value ?: return emptyList()
            val graph = q.graph ?: return q.sections
            val visible = visibleNodeIds ?: return q.sections

            // Holds the node ids on the walked path that are visible, in walk order. Section
            // grouping below depends on this order.
            val traversed = mutableListOf<String>()
            var current: String? = graph.startNode
            val safety = mutableSetOf<String>()
            // Each node is visited at most once, so a cycle in the graph ends the walk instead of
            // looping forever.
            while (current != null && current !in safety) {
                safety.add(current)
                // Invisible nodes are still walked through to reach their successors, but they
                // contribute nothing to the output.
                if (visible.contains(current)) traversed.add(current)
                // A next id that is missing from graph.nodes ends the walk there.
                val node = graph.nodes[current] ?: break
                current = if (node.hasBranches) {
                    // Walk past branching nodes only when the gating
                    // question has been answered. Unanswered gates stop
                    // the walk so later sections stay hidden.
                    if (answersByNodeId[current] == null) break
                    ConditionEvaluator.getNextNodeId(current, graph.nodes, answersByNodeId)
                } else {
                    node.next
                }
            }

            // Build node_id → question lookup
            val nodeIdToQuestion = mutableMapOf<String, QuestionnaireQuestion>()
            for (section in q.sections) {
                for (question in section.items) {
                    question.nodeId?.let { nodeIdToQuestion[it] = question }
                }
            }

            // Group by SECTION_HEADER cards
            val out = mutableListOf<QuestionnaireSection>()
            // Questions reached before the first SECTION_HEADER are grouped under the
            // questionnaire's own title and description.
            var foldTitle: String? = q.title
            var foldDescription = q.description
            var pending = mutableListOf<QuestionnaireQuestion>()

            for (nodeId in traversed) {
                val node = graph.nodes[nodeId] ?: continue
                if (node.elementType == QuestionType.SECTION_HEADER) {
                    if (pending.isNotEmpty()) {
                        out.add(
                            QuestionnaireSection(
                                id = UUID.randomUUID().toString(),
                                title = foldTitle,
                                description = foldDescription,
                                items = pending.toList(),
                            ),
                        )
                    }
                    // A header followed by no questions adds no section. With two headers in a
                    // row, only the second one's title is used.
                    foldTitle = node.title
                    foldDescription = node.description
                    pending = mutableListOf()
                } else {
                    // Walked nodes that match no question are skipped without adding anything.
                    nodeIdToQuestion[nodeId]?.let { pending.add(it) }
                }
            }

            if (pending.isNotEmpty()) {
                out.add(
                    QuestionnaireSection(
                        id = UUID.randomUUID().toString(),
                        title = foldTitle,
                        description = foldDescription,
                        items = pending.toList(),
                    ),
                )
            }

            // If the walk produced no questions at all, fall back to the
            // original sections that hold a visible or display-only question.
            if (out.isEmpty()) {
                // If this also matches nothing, the result is empty. totalSections is then 0 and
                // currentSection is null.
                return q.sections.filter { section ->
                    section.items.any { question ->
                        question.nodeId?.let { visible.contains(it) } == true ||
                            question.type.isDisplayOnly
                    }
                }
            }

            return out
        }

    val currentSection: QuestionnaireSection?
        get() {
            val sections = reachableSections
            val idx = _currentSectionIndex.value
            // An index that is out of range gives null rather than throwing.
            // validateCurrentSection treats a null section as valid.
            return if (idx in sections.indices) sections[idx] else null
        }

    val visibleQuestions: List<QuestionnaireQuestion>
        get() {
            val section = currentSection ?: return emptyList()
            val q = _questionnaire.value
            return section.items.filter { question ->
                ConditionEvaluator.isQuestionVisible(
                    question = question,
                    graph = q?.graph,
                    answers = answersByNodeId,
                    visibleNodeIds = visibleNodeIds,
                )
            }
        }

    val totalSections: Int
        get() = reachableSections.size

    val isFirstSection: Boolean
        get() = _currentSectionIndex.value == 0

    /**
     * With zero reachable sections, 0 >= -1 holds, so this is true and goNext goes straight to
     * submit.
     */
    val isLastSection: Boolean
        get() = _currentSectionIndex.value >= totalSections - 1

    // ========================================================================
    // Start
    // ========================================================================

    /**
     * Initialize the questionnaire flow with data from the session step.
     */
    fun start() {
        // Every call resets answers, the section index and all errors, so calling start again
        // restarts the flow from scratch.
        val data = DiditSdk.sessionStepData
        _questionnaire.value = data?.questionnaire
        _answers.value = emptyMap()
        _currentSectionIndex.value = 0
        _validationErrors.value = emptyList()
        _errorMessage.value = null
        clearFieldErrors()

        // Log the questionnaire and graph structure
        val q = _questionnaire.value
        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "[QuestionnaireCoordinator] start() - questionnaire: ${q?.questionnaireId}, sections: ${q?.sections?.size ?: 0}, graph: ${q?.graph != null}")
            q?.sections?.forEachIndexed { si, section ->
                Log.i("DiditSDK", "[QuestionnaireCoordinator] section[$si]: title='${section.title}', items=${section.items.size}")
                section.items.forEachIndexed { qi, question ->
                    Log.i(
                        "DiditSDK",
                        "[QuestionnaireCoordinator]   item[$qi]: uuid=${question.uuid}, nodeId=${question.nodeId}, type=${question.type.value}, title='${question.title}'",
                    )
                }
            }
            q?.graph?.let { g ->
                Log.i("DiditSDK", "[QuestionnaireCoordinator] graph: startNode=${g.startNode}, nodes=${g.nodes.size}")
                g.nodes.forEach { (id, node) ->
                    Log.i("DiditSDK", "[QuestionnaireCoordinator]   node[$id]: type=${node.elementType.value}, next=${node.next}, branches=${node.branches?.size ?: 0}")
                }
            }
            Log.i("DiditSDK", "[QuestionnaireCoordinator] reachableSections: $totalSections, visibleQuestions: ${visibleQuestions.size}")
        }
    }

    // ========================================================================
    // Answer Management
    // ========================================================================

    fun updateAnswer(uuid: String, value: QuestionnaireAnswerValue) {
        // Copy-on-write. StateFlow emits only when the new value differs by equals, so the held
        // map is never mutated in place.
        val currentAnswers = _answers.value.toMutableMap()
        currentAnswers[uuid] = value
        _answers.value = currentAnswers

        // Clear inline error for the question being answered so the
        // border/message disappear as the user fixes their input.
        if (_fieldErrors.value.containsKey(uuid)) {
            val updated = _fieldErrors.value.toMutableMap()
            updated.remove(uuid)
            _fieldErrors.value = updated
        }
        if (_scrollTargetFieldId.value == uuid) {
            _scrollTargetFieldId.value = null
        }

        // Clear resolved aggregated validation errors for this question.
        val question = questionsMap[uuid]
        if (question != null) {
            // Errors are matched by question title, not uuid. An answer to one question also
            // clears these errors for any other question with the same title. Error kinds not
            // listed here are kept.
            _validationErrors.value = _validationErrors.value.filterNot { err ->
                when (err) {
                    is QuestionnaireValidationError.Required -> err.fieldName == question.title
                    is QuestionnaireValidationError.MissingAdditionalText -> err.fieldName == question.title
                    is QuestionnaireValidationError.InvalidFormat -> err.fieldName == question.title
                    else -> false
                }
            }
        }
    }

    fun getAnswer(uuid: String): QuestionnaireAnswerValue? {
        return _answers.value[uuid]
    }

    // ========================================================================
    // Navigation
    // ========================================================================

    /**
     * Validate the current section and advance to the next one,
     * or submit if we are on the last section.
     */
    fun goNext(context: Context) {
        val isValid = validateCurrentSection(context)
        if (!isValid) return

        if (isLastSection) {
            // Validation of the last section passed. submit runs validateAll again over every
            // reachable section before sending.
            scope.launch { submit(context) }
        } else {
            // Moving to the next section can change which sections are reachable, so the new index
            // is clamped afterward. For example, if the total drops to 2 while the index becomes
            // 3, it is set to 1. With a total of 0 it is set to 0.
            _currentSectionIndex.value += 1
            _validationErrors.value = emptyList()
            _errorMessage.value = null
            clearFieldErrors()
            // If branching changed reachable section count, clamp
            val total = totalSections
            if (_currentSectionIndex.value > total - 1) {
                _currentSectionIndex.value = maxOf(0, total - 1)
            }
        }
    }

    fun goBack() {
        // Does nothing on the first section. Errors are left untouched in that case.
        if (_currentSectionIndex.value <= 0) return
        _validationErrors.value = emptyList()
        _errorMessage.value = null
        clearFieldErrors()
        _currentSectionIndex.value -= 1
    }

    fun dismissError() {
        _errorMessage.value = null
    }

    // ========================================================================
    // Validation
    // ========================================================================

    /**
     * Validate only the currently-visible fields in the current section.
     * Surface inline errors keyed by question UUID so each field can
     * highlight + show its own warning, and hold scroll on the first one.
     */
    private fun validateCurrentSection(context: Context): Boolean {
        val section = currentSection ?: return true
        val graph = _questionnaire.value?.graph
        val diditErrors =
            QuestionnaireValidator.validateSectionFields(
                section = section,
                // Answers are looked up by uuid; conditions and required_if name node ids.
                answers = _answers.value + answersByNodeId,
                graph = graph,
                visibleNodeIds = visibleNodeIds,
                context = context,
            )
        // Keeps every error, including several for one field. fieldErrors below keeps only one per
        // field.
        _validationErrors.value = diditErrors.map { it.second }
        applyFieldErrors(diditErrors, context)

        if (diditErrors.isNotEmpty()) {
            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[QuestionnaireCoordinator] Validation failed: ${diditErrors.size} errors")
            }
            return false
        }
        return true
    }

    /** Update inline field-error map and signal a scroll-to on the first miss. */
    private fun applyFieldErrors(
        errors: List<Pair<String, QuestionnaireValidationError>>,
        context: Context,
    ) {
        // The first error for each uuid wins. LinkedHashMap keeps the order in which the validator
        // reported the fields.
        val map = LinkedHashMap<String, String>()
        for ((uuid, err) in errors) {
            if (!map.containsKey(uuid)) {
                map[uuid] = err.getMessage(context)
            }
        }
        _fieldErrors.value = map
        _errorMessage.value = null
        // Set to null when there are no errors, which also clears a stale scroll target.
        _scrollTargetFieldId.value = errors.firstOrNull()?.first
        // Bump nonce so observers react even when the same first-failing
        // field fails twice in a row.
        if (errors.firstOrNull() != null) {
            // Bumped only on failure. A pass leaves the nonce unchanged.
            _validationNonce.value = _validationNonce.value + 1
        }
    }

    private fun clearFieldErrors() {
        _fieldErrors.value = emptyMap()
        _scrollTargetFieldId.value = null
    }

    /**
     * Exposed for the UI: is this question required given current answers?
     * Respects conditional `required_if`.
     */
    fun isQuestionRequired(question: QuestionnaireQuestion): Boolean {
        return ConditionEvaluator.isFieldRequired(
            staticRequired = question.isRequired,
            requiredIf = question.requiredIf,
            answers = answersByNodeId,
        )
    }

    /**
     * Validate every reachable question in every reachable section
     * before submission.
     */
    private fun validateAll(context: Context): Boolean {
        val q = _questionnaire.value ?: return true
        val graph = q.graph
        val resolvedVisibleIds = visibleNodeIds
        // Read once, so the section indices recorded below match the same list the index is set
        // against. Each read of reachableSections recomputes it.
        val allSections = reachableSections
        val allUuidErrors = mutableListOf<QuestionnaireValidationError>()
        var firstErrors: List<Pair<String, QuestionnaireValidationError>> = emptyList()
        var firstBadSection: Int? = null

        allSections.forEachIndexed { sectionIndex, section ->
            val pairs =
                QuestionnaireValidator.validateSectionFields(
                    section = section,
                    answers = _answers.value + answersByNodeId,
                    graph = graph,
                    visibleNodeIds = resolvedVisibleIds,
                    context = context,
                )
            if (pairs.isNotEmpty()) {
                allUuidErrors.addAll(pairs.map { it.second })
                if (firstBadSection == null) {
                    firstBadSection = sectionIndex
                    firstErrors = pairs
                }
            }
        }

        // Holds errors from every reachable section. Inline field errors are shown only for the
        // first failing one.
        _validationErrors.value = allUuidErrors

        val bad = firstBadSection
        if (bad != null) {
            if (_currentSectionIndex.value != bad) {
                // Jumps back to the earliest section with errors so the user sees the inline
                // errors shown next.
                _currentSectionIndex.value = bad
            }
            // Apply field-level errors of the first failing section.
            applyFieldErrors(firstErrors, context)
            return false
        }

        clearFieldErrors()
        return true
    }

    // ========================================================================
    // Submit
    // ========================================================================

    private suspend fun submit(context: Context) {
        val q = _questionnaire.value
        if (q == null) {
            _errorMessage.value = context.getString(R.string.error_unknown)
            return
        }

        val isValid = validateAll(context)
        if (!isValid) return

        // Checked after validation, so validation errors still appear even without a session
        // token.
        val token = ApiClient.sessionToken
        if (token == null) {
            _errorMessage.value = context.getString(R.string.upload_error_no_session)
            return
        }

        // Set only after every early return above, so those paths never leave isSubmitting stuck
        // at true.
        _isSubmitting.value = true
        _errorMessage.value = null

        // Track submission start
        EventService.questionnaireSubmitted(
            q.questionnaireId,
            false,
        )

        val result = QuestionnaireApiClient.submitQuestionnaire(
            sessionToken = token,
            questionnaireId = q.questionnaireId,
            answers = _answers.value,
            questionsMap = questionsMap,
            context = context,
        )

        result.onSuccess { response ->
            val responseHandler = onResponse
            // When onResponse is set, it takes over completely. Session step data is not updated
            // and onComplete is not called.
            if (responseHandler != null) {
                // Cleared before the handler runs, so the handler sees the coordinator as idle.
                _isSubmitting.value = false
                responseHandler(response)
            } else {
                // Update questionnaire data if server returned updated questionnaire
                val updatedQ = response.questionnaire
                // Stored session data is replaced only when both the server's questionnaire and
                // the current step data are present.
                if (updatedQ != null) {
                    val newQuestionnaire = Questionnaire.from(updatedQ)
                    val currentData = DiditSdk.sessionStepData
                    val updatedData = currentData?.withUpdatedQuestionnaire(newQuestionnaire)
                    if (updatedData != null) {
                        DiditSdk.updateSessionStepData(updatedData)
                    }
                }

                _isSubmitting.value = false
                onComplete?.invoke(response.nextStepEnum)
            }
        }.onFailure { error ->
            _isSubmitting.value = false
            // Recover if the session step may have advanced despite the failure
            if (StepRecovery.shouldRecoverAfterPostFailure(error)) {
                // The POST may have taken effect on the server. If the refreshed step has moved
                // past QUESTIONNAIRE, the flow continues to that step with no error message and no
                // failure event.
                val fresh = StepRecovery.refreshCurrentStepUntilSuccess("questionnaire_submit")
                val freshStep = fresh.currentStep
                if (freshStep != SessionCurrentStep.QUESTIONNAIRE) {
                    onComplete?.invoke(freshStep)
                    // onFailure is inline, so this returns from submit itself.
                    return
                }
            }
            // A null exception message falls back to the generic unknown-error string.
            val message = error.message ?: context.getString(R.string.error_unknown)
            _errorMessage.value = message
            // Errors the server gives per question mark those questions, on the first one's section.
            val marked = (error as? ApiException)?.fieldErrors.orEmpty().mapNotNull { (uuid, text) ->
                questionsMap[uuid]?.let { uuid to QuestionnaireValidationError.InvalidFormat(it.title, text) }
            }
            if (marked.isNotEmpty()) {
                reachableSections.indexOfFirst { s -> s.items.any { it.uuid == marked.first().first } }
                    .takeIf { it >= 0 }?.let { _currentSectionIndex.value = it }
                _validationErrors.value = marked.map { it.second }
                applyFieldErrors(marked, context)
            }

            // Track failure
            EventService.questionnaireSubmitted(
                q.questionnaireId,
                true,
                message,
            )
        }
    }

    // ========================================================================
    // Cleanup
    // ========================================================================

    fun cleanup() {
        job.cancel()
    }
}
