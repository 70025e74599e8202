/*
 * Exercises the questionnaire condition evaluator at three levels. The first level compares single
 * branching rules against an answer map. The second combines rule lists with AND or OR for
 * required-if and display conditions. The third walks a questionnaire graph to find the nodes that
 * can be reached. Rules name their field by key and the answer map uses the same keys, so a
 * missing key stands for an unanswered question. The graph tests build one four-node graph and
 * reuse it, swapping in a node with a condition, so reachability and per-question visibility are
 * compared on the same shape.
 */
package me.didit.sdk.features.questionnaire.utils

import me.didit.sdk.models.session.Branch
import me.didit.sdk.models.session.BranchingRule
import me.didit.sdk.models.session.Condition
import me.didit.sdk.models.session.ConditionOperator
import me.didit.sdk.models.session.ConditionOperator.CONTAINS
import me.didit.sdk.models.session.ConditionOperator.EQUALS
import me.didit.sdk.models.session.ConditionOperator.GREATER_THAN
import me.didit.sdk.models.session.ConditionOperator.IN
import me.didit.sdk.models.session.ConditionOperator.IS_EMPTY
import me.didit.sdk.models.session.ConditionOperator.IS_NOT_EMPTY
import me.didit.sdk.models.session.ConditionOperator.LESS_THAN_OR_EQUALS
import me.didit.sdk.models.session.ConditionOperator.NOT_EQUALS
import me.didit.sdk.models.session.ConditionOperator.NOT_IN
import me.didit.sdk.models.session.GraphNode
import me.didit.sdk.models.session.LogicOperator
import me.didit.sdk.models.session.QuestionType
import me.didit.sdk.models.session.QuestionnaireAnswerValue
import me.didit.sdk.models.session.QuestionnaireAnswerValue.MultipleChoice
import me.didit.sdk.models.session.QuestionnaireAnswerValue.Number
import me.didit.sdk.models.session.QuestionnaireAnswerValue.SingleChoice
import me.didit.sdk.models.session.QuestionnaireAnswerValue.Text
import me.didit.sdk.models.session.QuestionnaireGraph
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.models.session.RequiredIf
import me.didit.sdk.models.session.RuleValue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ConditionEvaluatorTest {
    /**
     * The field defaults to a, the only key that holds puts in the answer map.
     */
    private fun rule(op: ConditionOperator, value: RuleValue? = null, field: String = "a") = BranchingRule(field, op, value)
    /**
     * A null answer gives an empty map rather than a null entry, so an unanswered question is
     * tested as an absent key.
     */
    private fun holds(op: ConditionOperator, value: RuleValue?, answer: QuestionnaireAnswerValue?) =
        ConditionEvaluator.evaluateRule(rule(op, value), listOfNotNull(answer?.let { "a" to it }).toMap())

    /**
     * Every node is a short text question with the same fixed settings; only its condition, next
     * id and branches vary.
     */
    private fun node(next: String? = null, branches: List<Branch>? = null, condition: Condition? = null) =
        GraphNode(QuestionType.SHORT_TEXT, false, null, null, null, null, 1, null, condition, next, branches)

    @Test
    fun rulesCompareAnswersByOperator() {
        // An unanswered or blank field meets only is_empty.
        for (op in ConditionOperator.entries) {
            // The operator name is the assertion message, so a failure names the operator; the
            // rule value x is given, so operators that need a value still have one.
            assertEquals(op.name, op == IS_EMPTY, holds(op, RuleValue.StringValue("x"), null))
            // Text of only spaces counts as blank, the same as no answer.
            assertEquals(op.name, op == IS_EMPTY, holds(op, RuleValue.StringValue("x"), Text("  ")))
        }
        assertTrue(holds(IS_NOT_EMPTY, null, SingleChoice("b")))
        assertTrue(holds(EQUALS, RuleValue.StringValue("b"), SingleChoice("b")))
        assertTrue(holds(NOT_EQUALS, RuleValue.StringValue("b"), SingleChoice("c")))
        // A number answer equals a whole-number rule value.
        assertTrue(holds(EQUALS, RuleValue.IntValue(25), Number(25.0)))
        // 25.5 does not equal 25, so the number answer is not rounded or cut before the
        // comparison.
        assertFalse(holds(EQUALS, RuleValue.IntValue(25), Number(25.5)))
        // A multiple choice equals an array value; here the items are the same and in the same
        // order.
        assertTrue(holds(EQUALS, RuleValue.ArrayValue(listOf("x", "y")), MultipleChoice(listOf("x", "y"))))
        // Contains on text ignores case: ACME is found in acme widgets.
        assertTrue(holds(CONTAINS, RuleValue.StringValue("ACME"), Text("acme widgets")))
        // On a multiple choice, contains matches part of a selection: sav is in savings.
        assertTrue(holds(CONTAINS, RuleValue.StringValue("sav"), MultipleChoice(listOf("salary", "savings"))))
        // Numbers come from number answers, numeric text and the count of a multiple choice.
        assertTrue(holds(GREATER_THAN, RuleValue.IntValue(10), Number(25.0)))
        assertTrue(holds(GREATER_THAN, RuleValue.IntValue(10), Text("11")))
        // Text that does not parse as a number fails the comparison rather than throwing.
        assertFalse(holds(GREATER_THAN, RuleValue.IntValue(10), Text("eleven")))
        // Two selections give the count 2, which is at most 2.
        assertTrue(holds(LESS_THAN_OR_EQUALS, RuleValue.IntValue(2), MultipleChoice(listOf("x", "y"))))
        // One selection in the list is enough for in, and too many for not_in.
        assertTrue(holds(IN, RuleValue.ArrayValue(listOf("x", "z")), MultipleChoice(listOf("y", "z"))))
        // z is both selected and in the list, so not_in fails even though y is not in it.
        assertFalse(holds(NOT_IN, RuleValue.ArrayValue(listOf("x", "z")), MultipleChoice(listOf("y", "z"))))
        // not_in also takes a single choice: y is absent from the list.
        assertTrue(holds(NOT_IN, RuleValue.ArrayValue(listOf("x")), SingleChoice("y")))
    }

    @Test
    fun requiredIfAndConditionsCombineTheirRules() {
        // Field a equals yes, but b is 3, not above 5, so AND fails and OR passes.
        val answers = mapOf("a" to SingleChoice("yes"), "b" to Number(3.0))
        val both = listOf(rule(EQUALS, RuleValue.StringValue("yes")), rule(GREATER_THAN, RuleValue.IntValue(5), "b"))
        assertFalse(ConditionEvaluator.isFieldRequired(false, RequiredIf(both, LogicOperator.AND), answers))
        assertTrue(ConditionEvaluator.isFieldRequired(false, RequiredIf(both, LogicOperator.OR), answers))
        // A field marked required stays required whatever its required-if rules give.
        assertTrue(ConditionEvaluator.isFieldRequired(true, RequiredIf(both, LogicOperator.AND), answers))
        // No rules: not required, but shown.
        assertFalse(ConditionEvaluator.isFieldRequired(false, RequiredIf(emptyList(), LogicOperator.AND), answers))
        // An empty condition holds, so a question with no display rules is shown.
        assertTrue(ConditionEvaluator.evaluateCondition(Condition(emptyList(), LogicOperator.AND), answers))
    }

    @Test
    fun graphPathStopsAtUnansweredBranchAndFollowsFirstPassingBranch() {
        // When start is b, both branches pass; the expected path goes through b, so the first
        // passing branch in the list wins.
        val toB = Branch("1", listOf(rule(EQUALS, RuleValue.StringValue("b"), "start")), LogicOperator.AND, "b")
        val toC = Branch("2", listOf(rule(IS_NOT_EMPTY, field = "start")), LogicOperator.AND, "c")
        val graph = QuestionnaireGraph("start", mapOf(
            "start" to node(next = "end", branches = listOf(toB, toC)),
            "b" to node(next = "end"), "c" to node(next = "start"), "end" to node(),
        ))
        // With start unanswered, no branch can be decided, so the walk stops at start and even its
        // next node, end, is not reached.
        assertEquals(setOf("start"), ConditionEvaluator.getVisibleNodeIds(graph, emptyMap()))
        // The answer b takes toB to b and on to end; c is never reached.
        assertEquals(setOf("start", "b", "end"), ConditionEvaluator.getVisibleNodeIds(graph, mapOf("start" to SingleChoice("b"))))
        // "c" leads back to the start: the walk ends there.
        assertEquals(setOf("start", "c"), ConditionEvaluator.getVisibleNodeIds(graph, mapOf("start" to SingleChoice("x"))))

        // A question on the path still needs its node's condition; off the path it is hidden.
        val conditioned = graph.copy(nodes = graph.nodes + ("b" to node(next = "end", condition = Condition(listOf(rule(IS_EMPTY, field = "other")), LogicOperator.AND))))
        // The question carries the node id in its first three fields, so it lines up with the
        // graph node of that id in the conditioned graph.
        fun visible(nodeId: String, answers: Map<String, QuestionnaireAnswerValue>) = ConditionEvaluator.isQuestionVisible(
            QuestionnaireQuestion(nodeId, nodeId, nodeId, 0, QuestionType.SHORT_TEXT, false, "", null, null, null, 1, null, null), conditioned, answers)
        // b is on the path and other is unanswered, so b's is_empty condition holds.
        assertTrue(visible("b", mapOf("start" to SingleChoice("b"))))
        // Answering other breaks b's condition and hides b, although the path still reaches it.
        assertFalse(visible("b", mapOf("start" to SingleChoice("b"), "other" to Text("x"))))
        // c is off the path when start is b, so it is hidden even without a condition.
        assertFalse(visible("c", mapOf("start" to SingleChoice("b"))))
    }
}
