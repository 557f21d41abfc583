package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.TemplateConversation
import ai.selrira.chief.client.places.TemplateQuestion
import ai.selrira.chief.guard.KeyboardActions
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.Tokens
import ai.selrira.chief.theme.chiefCard
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import ai.selrira.chief.client.places.AnsweredLine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The answer card for a conversation question: the line already heard, the prompt,
 * tap choices for a fixed answer, an optional days-and-hours picker, and a free-text
 * field, with a back button when the question has one.
 */
@Composable
@Suppress("LongMethod")
fun QuestionStep(
    model: CapGalleryModel,
    conversation: TemplateConversation,
    question: TemplateQuestion,
) {
    val colors = Chief.colors
    val scope = rememberCoroutineScope()
    // The free-text field holds what the operator is typing. Keyed on the question,
    // so each question starts from an empty field.
    val questionId = question.id
    val defaultAnswer = remember(questionId) { mutableStateOf("") }
    val heard = conversation.heard
    // The heard line appears above the card only once something has been heard. Review replays it
    // through onHeardClick.
    if (heard != null) {
        val replaySpeech =
            remember(scope, model, heard) {
                { onHeardClick(scope, model, heard) }
            }
        Row(
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ChiefIconView(ChiefIcon.CHECK, colors.success, Tokens.Size.iconSmall)
            // Weight 1f gives the words the leftover width and pushes Review to the row's end.
            ChiefText(
                text = heard.words,
                style = ChiefType.small,
                color = colors.text,
                modifier = Modifier.weight(weight = 1f),
            )
            ChiefButton(
                onClick = replaySpeech,
                kind = ButtonKind.QUIET,
                true,
                enabled = !model.working,
                content = { ChiefText(text = "Review", style = ChiefType.uiStrong, color = Chief.colors.text) },
            )
        }
    }
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .chiefCard(colors = colors)
                .padding(Tokens.Space.s3),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        horizontalAlignment = Alignment.Start,
    ) {
        // With number 2 and of 5, this reads "Chief", a separator, then "2 of 5".
        ChiefText(
            text = "Chief \u00b7 " + question.number + " of " + question.of,
            style = ChiefType.label,
            color = colors.textMuted,
        )
        ChiefText(text = question.ask, style = ChiefType.uiStrong, color = colors.text)
        question.hint?.let { hint ->
            ChiefText(text = hint, style = ChiefType.small, color = colors.textSecondary)
        }
        // The usual answer, when the question names one.
        question.usually?.let { usually ->
            ChiefText(text = usually, style = ChiefType.small, color = colors.textMuted)
        }
        // A problem with the conversation shows as a danger note above the answer controls.
        conversation.problem?.let { problem ->
            CapsNote(tone = NoteTone.DANGER, words = problem)
        }
        // Tap answers are offered as buttons, so a fixed answer is one tap away
        // rather than something to type.
        if (question.taps.isNotEmpty()) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
                verticalArrangement = Arrangement.spacedBy(Tokens.Space.s1),
            ) {
                for (tap in question.taps) {
                    // This is keyed on the tap as well as the question, so each button in the loop
                    // keeps its own lambda, and a changed tap list never answers with a stale tap.
                    val tapAction =
                        remember(scope, model, question, tap) {
                            {
                                scope.launch { answerTap(model, question, tap) }
                                // scope.launch returns a Job, so this trailing Unit makes the
                                // lambda a () -> Unit click handler instead of one that returns
                                // the Job.
                                Unit
                            }
                        }
                    // Every action button here is disabled while model.working is set, so no
                    // second request starts before the current one finishes.
                    ChiefButton(
                        onClick = tapAction,
                        kind = ButtonKind.SECONDARY,
                        true,
                        enabled = !model.working,
                        content = { TapButtonText(tap) },
                    )
                }
            }
        }
        // A days-and-hours question adds its picker.
        question.daysHours?.let { daysHours -> DaysHoursControls(model, question, daysHours) }
        // This is built once per question and answer holder, and shared by the keyboard Send
        // action and the Answer button, so both paths submit the same way.
        val submit =
            remember(scope, defaultAnswer, model, question) {
                { onSubmit(scope, defaultAnswer, model, question) }
            }
        Row(
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // ImeAction.Send puts a send key on the keyboard, and that key runs the same submit as
            // the Answer button.
            ChiefField(
                value = answerText(defaultAnswer),
                onValueChange = { text -> onAnswerChanged(defaultAnswer, text) },
                placeholder = question.placeholder,
                modifier = Modifier.weight(weight = 1f),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { onKeyboardSend(submit, this) }),
            )
            // A blank or whitespace-only answer leaves this button disabled.
            ChiefButton(
                onClick = remember(submit) { { onSubmitClick(submit) } },
                kind = ButtonKind.PRIMARY,
                true,
                enabled = !answerText(defaultAnswer).isBlank() && !model.working,
                content = { ChiefText(text = "Answer", style = ChiefType.uiStrong, color = Chief.colors.text) },
            )
        }
        // Offered only when the question has a way back.
        question.back?.let { back ->
            val goBack =
                remember(scope, model, back) {
                    { onBackClick(scope, model, back) }
                }
            ChiefButton(
                onClick = goBack,
                kind = ButtonKind.QUIET,
                true,
                enabled = !model.working,
                content = { ChiefText(text = "Back", style = ChiefType.uiStrong, color = Chief.colors.text) },
            )
        }
    }
}

/** Goes back to the heard answer's question, to answer it again. */
private fun onHeardClick(scope: CoroutineScope, model: CapGalleryModel, heard: AnsweredLine) {
    scope.launch { editHeardAnswer(model, heard) }
}

/** Sends the typed answer, trimmed; a blank one is not sent. The field empties once it is sent. */
private fun onSubmit(scope: CoroutineScope, typed: MutableState<String>, model: CapGalleryModel, question: TemplateQuestion) {
    val said = typed.value.trim()
    if (said.isEmpty()) return
    typed.value = ""
    scope.launch { sendAnswerSaid(model, question, said) }
}

/** What the answer field holds. */
private fun answerText(typed: MutableState<String>): String = typed.value

/** The answer field as typed. */
private fun onAnswerChanged(typed: MutableState<String>, text: String) {
    typed.value = text
}

/** The keyboard's send key submits like the Answer button. */
private fun onKeyboardSend(submit: () -> Unit, scope: KeyboardActionScope) {
    submit()
}

/** The Answer button submits. */
private fun onSubmitClick(submit: () -> Unit) {
    submit()
}

/** Goes back to the question before, to answer it again. */
private fun onBackClick(scope: CoroutineScope, model: CapGalleryModel, back: String) {
    scope.launch { editBefore(model, back) }
}
