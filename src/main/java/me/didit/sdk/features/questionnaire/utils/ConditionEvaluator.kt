/*
 * Evaluates questionnaire rules against the current answers to decide which questions are visible,
 * whether a field is required and which graph node comes next. The map key is the rule field and,
 * in the graph walk, the node id. evaluateRule is the base check. Conditions, required-if blocks
 * and branches combine its results with AND or OR. getNextNodeId picks a node's first passing
 * branch or falls back to its next link. getVisibleNodeIds walks the graph from the start node
 * with that logic, and isQuestionVisible checks membership in that set plus any node or question
 * condition. The object keeps no state, so every result depends only on the arguments.
 */
package me.didit.sdk.features.questionnaire.utils

import java.util.Locale
import me.didit.sdk.models.session.Branch
import me.didit.sdk.models.session.BranchingRule
import me.didit.sdk.models.session.Condition
import me.didit.sdk.models.session.ConditionOperator
import me.didit.sdk.models.session.GraphNode
import me.didit.sdk.models.session.LogicOperator
import me.didit.sdk.models.session.QuestionnaireAnswerValue
import me.didit.sdk.models.session.QuestionnaireGraph
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.models.session.RequiredIf
import me.didit.sdk.models.session.RuleValue

object ConditionEvaluator {

    fun evaluateCondition(
        condition: Condition?,
        answers: Map<String, QuestionnaireAnswerValue>
    ): Boolean {
        // A missing or rule-less condition counts as passing. All rules are evaluated before
        // combining, with no short-circuit.
        if (condition == null || condition.rules.isEmpty()) {
            return true
        }

        val results = condition.rules.map { rule -> evaluateRule(rule, answers) }

        return when (condition.logic) {
            LogicOperator.AND -> results.all { it }
            LogicOperator.OR -> results.any { it }
        }
    }

    fun evaluateRequiredIf(
        requiredIf: RequiredIf?,
        answers: Map<String, QuestionnaireAnswerValue>
    ): Boolean {
        // Opposite default to evaluateCondition: with no rules the field is not conditionally
        // required.
        if (requiredIf == null || requiredIf.rules.isEmpty()) {
            return false
        }

        val results = requiredIf.rules.map { rule -> evaluateRule(rule, answers) }

        return when (requiredIf.logic) {
            LogicOperator.AND -> results.all { it }
            LogicOperator.OR -> results.any { it }
        }
    }

    fun isFieldRequired(
        staticRequired: Boolean,
        requiredIf: RequiredIf?,
        answers: Map<String, QuestionnaireAnswerValue>
    ): Boolean {
        // The static flag wins, and required-if rules only matter when it is false.
        if (staticRequired) return true
        return evaluateRequiredIf(requiredIf, answers)
    }

    fun evaluateRule(
        rule: BranchingRule,
        answers: Map<String, QuestionnaireAnswerValue>
    ): Boolean {
        val fieldValue = answers[rule.field]
        val ruleValue = rule.value

        // For a missing or empty answer, every operator except IS_EMPTY gives false, so NOT_EQUALS
        // and NOT_IN are false here too. The IS_EMPTY and IS_NOT_EMPTY arms below therefore only
        // see non-empty values.
        if (fieldValue == null || fieldValue.isEmpty()) {
            return evaluateNullValue(rule.operator)
        }

        return when (rule.operator) {
            ConditionOperator.EQUALS -> isEqual(fieldValue, ruleValue)
            ConditionOperator.NOT_EQUALS -> !isEqual(fieldValue, ruleValue)
            ConditionOperator.CONTAINS -> contains(fieldValue, ruleValue)
            ConditionOperator.GREATER_THAN -> compareNumeric(fieldValue, ruleValue) { a, b -> a > b }
            ConditionOperator.GREATER_THAN_OR_EQUALS -> compareNumeric(fieldValue, ruleValue) { a, b -> a >= b }
            ConditionOperator.LESS_THAN -> compareNumeric(fieldValue, ruleValue) { a, b -> a < b }
            ConditionOperator.LESS_THAN_OR_EQUALS -> compareNumeric(fieldValue, ruleValue) { a, b -> a <= b }
            ConditionOperator.IN -> isIn(fieldValue, ruleValue)
            ConditionOperator.NOT_IN -> !isIn(fieldValue, ruleValue)
            ConditionOperator.IS_EMPTY -> fieldValue.isEmpty()
            ConditionOperator.IS_NOT_EMPTY -> !fieldValue.isEmpty()
        }
    }

    fun evaluateBranch(
        branch: Branch,
        answers: Map<String, QuestionnaireAnswerValue>
    ): Boolean {
        val rules = branch.rules
        // A branch with no rules always passes. Because getNextNodeId takes the first passing
        // branch, any branch listed after it is never reached.
        if (rules.isEmpty()) return true

        val results = rules.map { rule -> evaluateRule(rule, answers) }

        return when (branch.logic) {
            LogicOperator.AND -> results.all { it }
            LogicOperator.OR -> results.any { it }
        }
    }

    fun getNextNodeId(
        currentNodeId: String,
        nodes: Map<String, GraphNode>,
        answers: Map<String, QuestionnaireAnswerValue>
    ): String? {
        // An unknown id gives null, the same result as reaching the end of the graph.
        val currentNode = nodes[currentNodeId] ?: return null

        // Evaluate branches in order — first passing branch wins
        val branches = currentNode.branches
        if (branches != null) {
            for (branch in branches) {
                if (evaluateBranch(branch, answers)) {
                    return branch.goto
                }
            }
        }

        // Used when branches is null or no branch passed.
        return currentNode.next
    }

    fun getVisibleNodeIds(
        graph: QuestionnaireGraph,
        answers: Map<String, QuestionnaireAnswerValue>
    ): Set<String> {
        // The visited set is both the result and the cycle guard: reaching a node a second time
        // ends the walk.
        val visited = mutableSetOf<String>()
        var currentId: String? = graph.startNode

        while (currentId != null && currentId !in visited) {
            visited.add(currentId)

            // The id was already added above, so a missing node stays in the result but ends the
            // walk.
            val node = graph.nodes[currentId] ?: break

            // A branching node's answer is looked up under its own node id. Until it has a
            // non-empty answer the walk stops, so the node itself is visible and everything after
            // it is hidden.
            if (node.hasBranches) {
                if (hasNodeAnswer(currentId, answers)) {
                    currentId = getNextNodeId(currentId, graph.nodes, answers)
                } else {
                    break // Branching yet unanswered — stop
                }
            } else {
                currentId = node.next
            }
        }

        return visited
    }

    fun isQuestionVisible(
        question: QuestionnaireQuestion,
        graph: QuestionnaireGraph?,
        answers: Map<String, QuestionnaireAnswerValue>,
        visibleNodeIds: Set<String>? = null
    ): Boolean {
        val nodeId = question.nodeId
        if (graph != null && nodeId != null) {
            // Callers checking many questions can pass a precomputed set so the graph is walked
            // once.
            val visible = visibleNodeIds ?: getVisibleNodeIds(graph, answers)
            if (nodeId !in visible) return false

            // Also evaluate node-level condition
            val node = graph.nodes[nodeId]
            val nodeCondition = node?.condition
            return if (nodeCondition != null) {
                evaluateCondition(nodeCondition, answers)
            } else {
                true
            }
        }

        // No graph or node id: evaluate question-level condition
        val qCondition = question.condition
        return if (qCondition != null) {
            evaluateCondition(qCondition, answers)
        } else {
            true
        }
    }

    // --- Private Helpers ---

    private fun hasNodeAnswer(
        nodeId: String,
        answers: Map<String, QuestionnaireAnswerValue>
    ): Boolean {
        val answerValue = answers[nodeId] ?: return false
        return !answerValue.isEmpty()
    }

    private fun evaluateNullValue(operator: ConditionOperator): Boolean {
        return when (operator) {
            ConditionOperator.IS_EMPTY -> true
            else -> false
        }
    }

    private fun isEqual(fieldValue: QuestionnaireAnswerValue, ruleValue: RuleValue?): Boolean {
        // evaluateRule has already returned for empty answers, so from there a null rule value
        // makes EQUALS false and NOT_EQUALS true.
        if (ruleValue == null) return fieldValue.isEmpty()
        // A number answer is compared as a number: 25.0 equals a rule value of 25.
        if (fieldValue is QuestionnaireAnswerValue.Number) ruleValue.getDoubleValue()?.let { return fieldValue.value == it }

        // The comparison is order-sensitive: selections ["a","b"] do not equal a rule of
        // ["b","a"].
        if (fieldValue is QuestionnaireAnswerValue.MultipleChoice && ruleValue is RuleValue.ArrayValue) {
            return fieldValue.values.toList() == ruleValue.value.toList()
        }

        // Falls back to string comparison, where a missing string on both sides counts as equal.
        return (fieldValue.stringValue ?: "") == (ruleValue.getStringValue() ?: "")
    }

    private fun contains(fieldValue: QuestionnaireAnswerValue, ruleValue: RuleValue?): Boolean {
        // The match is a case-insensitive substring test using Locale.ROOT, so the device locale
        // cannot change it. An answer array matches if any item matches: "Apple" contains the rule
        // "app".
        val ruleString = ruleValue?.getStringValue() ?: return false

        val array = fieldValue.arrayValue
        if (array.isNotEmpty()) {
            return array.any { item ->
                item.lowercase(Locale.ROOT).contains(ruleString.lowercase(Locale.ROOT))
            }
        }

        // An answer with neither array items nor a string form never matches.
        val str = fieldValue.stringValue ?: return false
        return str.lowercase(Locale.ROOT).contains(ruleString.lowercase(Locale.ROOT))
    }

    private fun compareNumeric(
        fieldValue: QuestionnaireAnswerValue,
        ruleValue: RuleValue?,
        comparison: (Double, Double) -> Boolean
    ): Boolean {
        val ruleNum = ruleValue?.getDoubleValue() ?: return false

        // Text is parsed as a number, so "12.5" becomes 12.5 and "abc" gives false. A multiple
        // choice compares its selection count, so three selections pass GREATER_THAN 2.
        val fieldNum = when (fieldValue) {
            is QuestionnaireAnswerValue.Number -> fieldValue.value
            is QuestionnaireAnswerValue.Text -> fieldValue.value.toDoubleOrNull() ?: return false
            is QuestionnaireAnswerValue.MultipleChoice -> fieldValue.values.size.toDouble()
            else -> return false
        }

        return comparison(fieldNum, ruleNum)
    }

    private fun isIn(fieldValue: QuestionnaireAnswerValue, ruleValue: RuleValue?): Boolean {
        // Membership is exact and case-sensitive. A multiple choice passes if any selected value
        // is in the rule list, and a missing rule array gives false.
        val array = ruleValue?.getArrayValue() ?: return false
        val fieldArray = fieldValue.arrayValue

        if (fieldArray.isNotEmpty()) {
            return fieldArray.any { it in array }
        }

        val str = fieldValue.stringValue ?: return false
        return str in array
    }
}
