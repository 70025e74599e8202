/*
 * Checks the questionnaire validator one question at a time and over a whole section. The
 * single-question checks cover required and required-if, consent, and choices that ask for extra
 * text. They also cover e-mail, phone and address formats, and the length, pattern and number
 * bounds that a validation block sets. The section checks show that a question hidden by its
 * condition is not validated. They also show that errors come back as uuid and error pairs, in
 * question order. Messages come from the app's string resources, which is why the class runs under
 * Robolectric with the application context.
 */
package me.didit.sdk.features.questionnaire.utils

import me.didit.sdk.models.session.AddressData
import me.didit.sdk.models.session.BranchingRule
import me.didit.sdk.models.session.Condition
import me.didit.sdk.models.session.ConditionOperator
import me.didit.sdk.models.session.LogicOperator
import me.didit.sdk.models.session.PhoneNumberData
import me.didit.sdk.models.session.QuestionType
import me.didit.sdk.models.session.QuestionnaireAnswerValue
import me.didit.sdk.models.session.QuestionnaireAnswerValue.Address
import me.didit.sdk.models.session.QuestionnaireAnswerValue.BooleanValue
import me.didit.sdk.models.session.QuestionnaireAnswerValue.MultipleChoice
import me.didit.sdk.models.session.QuestionnaireAnswerValue.Number
import me.didit.sdk.models.session.QuestionnaireAnswerValue.Phone
import me.didit.sdk.models.session.QuestionnaireAnswerValue.SingleChoice
import me.didit.sdk.models.session.QuestionnaireAnswerValue.Text
import me.didit.sdk.models.session.QuestionnaireChoice
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.models.session.QuestionnaireSection
import me.didit.sdk.models.session.QuestionnaireValidation
import me.didit.sdk.models.session.RequiredIf
import me.didit.sdk.models.session.RuleValue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import me.didit.sdk.features.questionnaire.utils.QuestionnaireValidationError as E

@RunWith(RobolectricTestRunner::class)
class QuestionnaireValidatorTest {
    /**
     * Application context from Robolectric, used to resolve the message strings.
     */
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Choice o is flagged to ask for extra text; choice a is not.
     */
    private val choices = listOf(QuestionnaireChoice("a", "A", "a", false), QuestionnaireChoice("o", "Other", "o", true))

    /**
     * Every question has the title Title, which the errors carry, and offers both choices above
     * whatever its type.
     */
    private fun question(
        type: QuestionType, required: Boolean = false, uuid: String = "q", requiredIf: RequiredIf? = null,
        condition: Condition? = null, validation: QuestionnaireValidation? = null,
    ) = QuestionnaireQuestion(uuid, uuid, null, 0, type, required, "Title", null, null, choices, 1, requiredIf, condition, validation)

    /**
     * all is the full answer map that required-if rules read; it is empty by default.
     */
    private fun check(question: QuestionnaireQuestion, answer: QuestionnaireAnswerValue?, all: Map<String, QuestionnaireAnswerValue> = emptyMap()) =
        QuestionnaireValidator.validateQuestion(question, answer, all, context)

    @Test
    fun requiredAnswersAndTheirKinds() {
        // For a required question, a text of one space counts as missing.
        assertEquals(E.Required("Title"), check(question(QuestionType.SHORT_TEXT, required = true), Text(" ")))
        // An optional question left unanswered passes.
        assertNull(check(question(QuestionType.SHORT_TEXT), null))
        // A heading takes no answer, so required has no effect on it.
        assertNull(check(question(QuestionType.HEADING, required = true), null))
        val ifYes = RequiredIf(listOf(BranchingRule("other", ConditionOperator.EQUALS, RuleValue.StringValue("yes"))), LogicOperator.AND)
        // other is yes, so the rule holds and the number becomes required; with no, it is optional
        // again.
        assertEquals(E.Required("Title"), check(question(QuestionType.NUMBER, requiredIf = ifYes), null, mapOf("other" to SingleChoice("yes"))))
        assertNull(check(question(QuestionType.NUMBER, requiredIf = ifYes), null, mapOf("other" to SingleChoice("no"))))
        // A required consent must be given, not only answered.
        assertEquals(E.Required("Title"), check(question(QuestionType.CONSENT, required = true), BooleanValue(false)))
        // Unchecked consent is accepted when it is not required.
        assertNull(check(question(QuestionType.CONSENT), BooleanValue(false)))
        // A choice that asks for text needs it, for single, dropdown and multiple choice alike.
        assertEquals(E.MissingAdditionalText("Title"), check(question(QuestionType.SINGLE_CHOICE), SingleChoice("o")))
        // Extra text of only spaces counts as missing.
        assertEquals(E.MissingAdditionalText("Title"), check(question(QuestionType.DROPDOWN), SingleChoice("o", " ")))
        assertEquals(E.MissingAdditionalText("Title"), check(question(QuestionType.MULTIPLE_CHOICE), MultipleChoice(listOf("a", "o"))))
        // Giving the extra text, here rent, satisfies the choice.
        assertNull(check(question(QuestionType.MULTIPLE_CHOICE), MultipleChoice(listOf("a", "o"), "rent")))
        // An address with no dot in its domain is rejected; the spaces around the valid address
        // below do not fail it.
        assertEquals(E.InvalidEmail, check(question(QuestionType.EMAIL), Text("ana@example")))
        assertNull(check(question(QuestionType.EMAIL), Text(" ana@example.com ")))
        // Three national digits are too few for the Spanish code; nine pass.
        assertEquals(E.InvalidPhoneNumber, check(question(QuestionType.PHONE), Phone(PhoneNumberData("ES", "34", "612"))))
        assertNull(check(question(QuestionType.PHONE), Phone(PhoneNumberData("ES", "34", "612 345 678"))))
        // Address parts are checked only when the address is required.
        val partial = Address(AddressData(street = "Calle Mayor 1", city = "Madrid", state = "Madrid", country = "ES"))
        // Only the postal code is missing, and the error names that part.
        assertEquals(E.InvalidAddress("Postal code"), check(question(QuestionType.ADDRESS, required = true), partial))
        assertNull(check(question(QuestionType.ADDRESS), partial))
    }

    @Test
    fun validationBoundsAndPattern() {
        // Pattern [A-Z]+, length 2 to 4 and a custom message; a short, a long and a wrong-case
        // answer all report that message.
        val text = question(QuestionType.SHORT_TEXT, validation = QuestionnaireValidation("[A-Z]+", 2, 4, null, null, "Use capitals"))
        assertEquals(E.InvalidFormat("Title", "Use capitals"), check(text, Text("A")))
        assertEquals(E.InvalidFormat("Title", "Use capitals"), check(text, Text("ABCDE")))
        // Abc has an allowed length but fails the pattern, so the whole answer has to match it.
        assertEquals(E.InvalidFormat("Title", "Use capitals"), check(text, Text("Abc")))
        assertNull(check(text, Text("ABC")))
        // Bounds of 0 to 100 and no message, so the default invalid-format string is reported.
        val number = question(QuestionType.NUMBER, validation = QuestionnaireValidation(null, null, null, 0.0, 100.0, null))
        val message = context.getString(me.didit.sdk.R.string.questionnaire_validation_invalid_format)
        assertEquals(E.InvalidFormat("Title", message), check(number, Number(-1.0)))
        // A text answer to a number question is read as a number, and 101 is above the maximum.
        assertEquals(E.InvalidFormat("Title", message), check(number, Text("101")))
        // The upper bound is inclusive.
        assertNull(check(number, Number(100.0)))
    }

    @Test
    fun sectionSkipsHiddenQuestionsAndKeysErrorsByUuid() {
        // hidden is shown only when gate is yes.
        val onlyIfYes = Condition(listOf(BranchingRule("gate", ConditionOperator.EQUALS, RuleValue.StringValue("yes"))), LogicOperator.AND)
        val section = QuestionnaireSection("s", null, null, listOf(
            question(QuestionType.SINGLE_CHOICE, required = true, uuid = "gate"),
            question(QuestionType.SHORT_TEXT, required = true, uuid = "hidden", condition = onlyIfYes),
            question(QuestionType.EMAIL, uuid = "mail"),
        ))
        // gate is no, so hidden is skipped even though it is required and empty; mail is optional,
        // yet its bad address is still reported.
        val answers = mapOf("gate" to SingleChoice("no"), "mail" to Text("nope"))
        assertEquals(listOf("mail" to E.InvalidEmail),
            QuestionnaireValidator.validateSectionFields(section, answers, context = context))
        // With gate yes, hidden is validated, and its error comes before mail's, in section order.
        assertEquals(listOf("hidden" to E.Required("Title"), "mail" to E.InvalidEmail),
            QuestionnaireValidator.validateSectionFields(section, answers + ("gate" to SingleChoice("yes")), context = context))
    }
}
