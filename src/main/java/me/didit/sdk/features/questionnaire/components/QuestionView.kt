/*
 * Renders one questionnaire question as a Compose column: an optional uppercase label with a red
 * required asterisk, the input that matches the question's type, and an optional error line. The
 * current answer is read from the coordinator's answers state by question uuid. Each input's
 * change callback wraps the new value in the matching QuestionnaireAnswerValue variant and writes
 * it back through coordinator.updateAnswer. That write changes the state this composable collects,
 * so the next recomposition shows the stored value. shouldShowLabel decides which types get the
 * label row.
 */
package me.didit.sdk.features.questionnaire.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import me.didit.sdk.features.questionnaire.QuestionnaireCoordinator
import me.didit.sdk.features.questionnaire.components.inputs.QuestionnaireAddressInput
import me.didit.sdk.features.questionnaire.components.inputs.QuestionnaireConsent
import me.didit.sdk.features.questionnaire.components.inputs.QuestionnaireCountrySelect
import me.didit.sdk.features.questionnaire.components.inputs.QuestionnaireDatePicker
import me.didit.sdk.features.questionnaire.components.inputs.QuestionnaireDropdown
import me.didit.sdk.features.questionnaire.components.inputs.QuestionnaireFileUpload
import me.didit.sdk.features.questionnaire.components.inputs.QuestionnaireHeading
import me.didit.sdk.features.questionnaire.components.inputs.QuestionnaireMultipleChoice
import me.didit.sdk.features.questionnaire.components.inputs.QuestionnaireNumberInput
import me.didit.sdk.features.questionnaire.components.inputs.QuestionnairePhoneInput
import me.didit.sdk.features.questionnaire.components.inputs.QuestionnaireSeparator
import me.didit.sdk.features.questionnaire.components.inputs.QuestionnaireSingleChoice
import me.didit.sdk.features.questionnaire.components.inputs.QuestionnaireTextArea
import me.didit.sdk.features.questionnaire.components.inputs.QuestionnaireTextField
import me.didit.sdk.features.questionnaire.components.inputs.QuestionnaireTimePicker
import me.didit.sdk.models.session.AddressData
import me.didit.sdk.models.session.PhoneNumberData
import me.didit.sdk.models.session.QuestionType
import me.didit.sdk.models.session.QuestionnaireAnswerValue
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Question view dispatcher.
 * Routes to the correct input component based on question type.
 */
@Composable
fun QuestionView(
    question: QuestionnaireQuestion,
    coordinator: QuestionnaireCoordinator,
    errorMessage: String? = null,
) {
    // A missing answer becomes Empty, so every branch below falls back to its default through its
    // `as?` cast. An answer of a different variant than the type expects is shown as that default
    // too, rather than throwing.
    // Read as state, so the question shows each change of the answers (its own, and those its
    // required_if reads).
    val answers by coordinator.answers.collectAsState()
    val answerValue = answers[question.uuid] ?: QuestionnaireAnswerValue.Empty
    // Recomputed on every recomposition, so the asterisk and the consent input follow any change
    // the coordinator makes to the required status. The same flag drives both the label asterisk
    // and the isRequired argument of the consent input.
    val isQuestionRequired = coordinator.isQuestionRequired(question)
    // An empty string counts the same as null, so a blank message shows no error. Only the text
    // field, text area and number input receive this as isError; every type gets the red message
    // line at the bottom.
    val hasError = !errorMessage.isNullOrEmpty()

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                vertical = when {
                    // Paragraphs get only 2dp of vertical padding so consecutive text blocks sit
                    // close together; every other type uses the standard medium spacing.
                    question.type == QuestionType.PARAGRAPH -> 2.dp
                    else -> DiditDimensions.spacingMD
                },
            ),
    ) {
        // Question label (only for input questions, not headings or separators)
        if (shouldShowLabel(question.type)) {
            Text(
                text = buildAnnotatedString {
                    // Uppercasing uses the device's default locale, so the case mapping of the
                    // title follows that locale's rules.
                    append(question.title.uppercase(Locale.getDefault()))
                    if (isQuestionRequired) {
                        // Only the " *" suffix is styled red; the title keeps the caption style
                        // and surface1 color set below.
                        withStyle(
                            SpanStyle(color = Color(0xFFEF4444)),
                        ) {
                            append(" *")
                        }
                    }
                },
                style = DiditTypography.caption,
                color = ThemeManager.surface1,
                modifier = Modifier.padding(start = 8.dp),
            )
            Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
        }

        // Question content based on type
        when (question.type) {
            // Short text and email share one text field and both store a plain Text answer; any
            // email-specific behavior is left to the field component.
            QuestionType.SHORT_TEXT, QuestionType.EMAIL -> {
                QuestionnaireTextField(
                    question = question,
                    text = (answerValue as? QuestionnaireAnswerValue.Text)?.value ?: "",
                    onTextChange = {
                        coordinator.updateAnswer(
                            question.uuid,
                            QuestionnaireAnswerValue.Text(it),
                        )
                    },
                    isError = hasError,
                )
            }
            QuestionType.LONG_TEXT -> {
                QuestionnaireTextArea(
                    question = question,
                    text = (answerValue as? QuestionnaireAnswerValue.Text)?.value ?: "",
                    onTextChange = {
                        coordinator.updateAnswer(
                            question.uuid,
                            QuestionnaireAnswerValue.Text(it),
                        )
                    },
                    isError = hasError,
                )
            }
            // Clearing the number stores Empty rather than keeping the previous Number. For
            // example, deleting "42" writes Empty, and the next read shows no value instead of 42.
            QuestionType.NUMBER -> {
                QuestionnaireNumberInput(
                    question = question,
                    value = (answerValue as? QuestionnaireAnswerValue.Number)?.value,
                    onValueChange = { value ->
                        if (value != null) {
                            coordinator.updateAnswer(
                                question.uuid,
                                QuestionnaireAnswerValue.Number(value),
                            )
                        } else {
                            coordinator.updateAnswer(
                                question.uuid,
                                QuestionnaireAnswerValue.Empty,
                            )
                        }
                    },
                    isError = hasError,
                )
            }
            QuestionType.PARAGRAPH -> {
                // Paragraph content is just the title in body style; its label is suppressed by
                // shouldShowLabel, so the title is not shown twice.
                Text(
                    text = question.title,
                    style = DiditTypography.body,
                    color = ThemeManager.secondary,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            QuestionType.HEADING, QuestionType.SECTION_HEADER -> {
                QuestionnaireHeading(question = question)
            }
            QuestionType.SINGLE_CHOICE -> {
                // Both callbacks rebuild the answer from this snapshot and change one part only.
                // Given SingleChoice("a", "x"), picking "b" writes SingleChoice("b", "x"), and
                // clearing the extra text writes SingleChoice("a", null), since an empty extra is
                // stored as null. Typing extra text with no prior answer writes SingleChoice("",
                // text).
                val singleChoiceValue = answerValue as? QuestionnaireAnswerValue.SingleChoice
                QuestionnaireSingleChoice(
                    question = question,
                    selectedValue = singleChoiceValue?.value ?: "",
                    additionalText = singleChoiceValue?.extraText ?: "",
                    onValueChange = { newValue ->
                        coordinator.updateAnswer(
                            question.uuid,
                            QuestionnaireAnswerValue.SingleChoice(newValue, singleChoiceValue?.extraText),
                        )
                    },
                    onAdditionalTextChange = { extra ->
                        coordinator.updateAnswer(
                            question.uuid,
                            QuestionnaireAnswerValue.SingleChoice(singleChoiceValue?.value ?: "", extra.ifEmpty { null }),
                        )
                    },
                )
            }
            QuestionType.MULTIPLE_CHOICE -> {
                // The new list from the component replaces the stored list as a whole, with the
                // existing extra text carried over. Editing the extra text keeps the current
                // selections, or an empty list if nothing was chosen yet. An emptied extra text is
                // stored as null.
                val multipleChoiceValue = answerValue as? QuestionnaireAnswerValue.MultipleChoice
                QuestionnaireMultipleChoice(
                    question = question,
                    selectedValues = multipleChoiceValue?.values ?: emptyList(),
                    additionalText = multipleChoiceValue?.extraText ?: "",
                    onValuesChange = { newValues ->
                        coordinator.updateAnswer(
                            question.uuid,
                            QuestionnaireAnswerValue.MultipleChoice(newValues, multipleChoiceValue?.extraText),
                        )
                    },
                    onAdditionalTextChange = { extra ->
                        coordinator.updateAnswer(
                            question.uuid,
                            QuestionnaireAnswerValue.MultipleChoice(multipleChoiceValue?.values ?: emptyList(), extra.ifEmpty { null }),
                        )
                    },
                )
            }
            QuestionType.DROPDOWN -> {
                // The dropdown stores the same SingleChoice variant as single choice and follows
                // the same merge rules. A selection keeps the extra text, and an extra-text edit
                // keeps the selection, with an empty extra stored as null.
                val dropdownValue = answerValue as? QuestionnaireAnswerValue.SingleChoice
                QuestionnaireDropdown(
                    question = question,
                    selectedValue = dropdownValue?.value ?: "",
                    additionalText = dropdownValue?.extraText ?: "",
                    onValueChange = { newValue ->
                        coordinator.updateAnswer(
                            question.uuid,
                            QuestionnaireAnswerValue.SingleChoice(newValue, dropdownValue?.extraText),
                        )
                    },
                    onAdditionalTextChange = { extra ->
                        coordinator.updateAnswer(
                            question.uuid,
                            QuestionnaireAnswerValue.SingleChoice(dropdownValue?.value ?: "", extra.ifEmpty { null }),
                        )
                    },
                )
            }
            QuestionType.CONSENT -> {
                // Consent shows no label row, so the required flag goes straight to the component.
                // A missing or non-boolean answer shows as unchecked.
                QuestionnaireConsent(
                    question = question,
                    isChecked = (answerValue as? QuestionnaireAnswerValue.BooleanValue)?.value ?: false,
                    isRequired = isQuestionRequired,
                    onCheckedChange = { checked ->
                        coordinator.updateAnswer(
                            question.uuid,
                            QuestionnaireAnswerValue.BooleanValue(checked),
                        )
                    },
                )
            }
            QuestionType.PHONE -> {
                // Until the user edits the phone, this default is only displayed and not written
                // to the coordinator. An unanswered question therefore stays Empty in the answers
                // map.
                QuestionnairePhoneInput(
                    question = question,
                    phone = (answerValue as? QuestionnaireAnswerValue.Phone)?.value
                        ?: PhoneNumberData("US", "1", ""),
                    onPhoneChange = { value ->
                        coordinator.updateAnswer(
                            question.uuid,
                            QuestionnaireAnswerValue.Phone(value),
                        )
                    },
                )
            }
            QuestionType.DATE_PICKER -> {
                // The date travels as a plain Text string, so its format is whatever the picker
                // produces and reads back; this view does no parsing.
                QuestionnaireDatePicker(
                    question = question,
                    dateString = (answerValue as? QuestionnaireAnswerValue.Text)?.value ?: "",
                    onDateChange = { dateString ->
                        coordinator.updateAnswer(
                            question.uuid,
                            QuestionnaireAnswerValue.Text(dateString),
                        )
                    },
                )
            }
            QuestionType.TIME -> {
                // Time is stored as Text in the same way as dates, with the format owned by the
                // picker.
                QuestionnaireTimePicker(
                    question = question,
                    timeString = (answerValue as? QuestionnaireAnswerValue.Text)?.value ?: "",
                    onTimeChange = { timeString ->
                        coordinator.updateAnswer(
                            question.uuid,
                            QuestionnaireAnswerValue.Text(timeString),
                        )
                    },
                )
            }
            QuestionType.COUNTRY -> {
                // The selected country is stored as a Text answer holding the code passed by the
                // select component; an empty string means nothing is selected.
                QuestionnaireCountrySelect(
                    question = question,
                    selectedCountryCode = (answerValue as? QuestionnaireAnswerValue.Text)?.value ?: "",
                    onCountryChange = { code ->
                        coordinator.updateAnswer(
                            question.uuid,
                            QuestionnaireAnswerValue.Text(code),
                        )
                    },
                )
            }
            QuestionType.ADDRESS -> {
                // AddressData.EMPTY is shown when there is no Address answer. Each edit replaces
                // the whole stored address with the value from the component.
                QuestionnaireAddressInput(
                    question = question,
                    address = (answerValue as? QuestionnaireAnswerValue.Address)?.value
                        ?: AddressData.EMPTY,
                    onAddressChange = { address ->
                        coordinator.updateAnswer(
                            question.uuid,
                            QuestionnaireAnswerValue.Address(address),
                        )
                    },
                )
            }
            QuestionType.IMAGE, QuestionType.FILE_UPLOAD -> {
                // Images and generic files share one upload component. Each change stores the full
                // new list from the component, so removals are expressed by sending a shorter
                // list.
                QuestionnaireFileUpload(
                    question = question,
                    files = (answerValue as? QuestionnaireAnswerValue.Files)?.value ?: emptyList(),
                    onFilesChange = { newFiles ->
                        coordinator.updateAnswer(
                            question.uuid,
                            QuestionnaireAnswerValue.Files(newFiles),
                        )
                    },
                )
            }
            QuestionType.SEPARATOR -> {
                // Separators, like headings, take no answer and wire no callback to the
                // coordinator.
                QuestionnaireSeparator()
            }
            else -> {
                // Fallback - no rendering for unsupported types
            }
        }

        // Error message
        if (hasError) {
            // This line renders under any question type, including headings, separators and types
            // with no input branch. Its red matches the required asterisk.
            Text(
                text = errorMessage ?: "",
                color = Color(0xFFEF4444),
                fontSize = 12.sp,
                modifier = Modifier.padding(start = 8.dp, top = 4.dp),
            )
        }
    }
}

/**
 * Types that should show the uppercase label.
 */
private fun shouldShowLabel(type: QuestionType): Boolean {
    // Any type not listed here shows the label, including types that fall to the empty else branch
    // of QuestionView, which then render a label with no input.
    return when (type) {
        // Consent is excluded because its component receives isRequired and handles the required
        // marking itself. The other excluded types are display-only, and their text comes from
        // their own rendering.
        QuestionType.SEPARATOR,
        QuestionType.PARAGRAPH,
        QuestionType.HEADING,
        QuestionType.SECTION_HEADER,
        QuestionType.CONSENT -> false
        else -> true
    }
}
