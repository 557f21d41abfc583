package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.Card
import ai.selrira.chief.client.places.CardQuieter
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.onFocusChanged
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.Tokens.Space
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import kotlinx.coroutines.launch

/**
 * A needs_input card. Its choices show as tap-buttons in a row with the timeout as
 * quiet text; answering opens a small answer entry with Send and Cancel. Reply
 * state is keyed on the card id. Bound to [model].
 */
@Composable
internal fun QuestionRow(
    card: Card,
    model: ChatModel,
    choices: List<String>,
    timeoutLabel: String,
    singleWord: Boolean,
    onReply: (String) -> Unit,
    onFocusChanged: (androidx.compose.ui.focus.FocusState) -> Unit,
    modifier: Modifier,
) {
    val scope = model.scope
    // Reply state and the focus requester are keyed on the card id, so a different card starts
    // closed with an empty answer and a fresh requester.
    var answering by remember(card.id) { mutableStateOf(false) }
    var answer by remember(card.id) { mutableStateOf("") }
    val answerFocus = remember(card.id) { FocusRequester() }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
            if (choices.isNotEmpty()) {
                // The choices as one-tap buttons.
                for (choice in choices) {
                    CardRowButton(
                        label = choice,
                        kind = ButtonKind.QUIET,
                        selected = false,
                        enabled = !singleWord,
                        onClick = { onReply(choice) },
                    )
                }
            } else {
                // With no choices, a Reply button opens the entry. Choice buttons answer at once
                // through onReply; only typed answers go through the model.
                CardRowButton(label = "Reply", kind = ButtonKind.SECONDARY, enabled = !singleWord) { answering = true }
            }
            CardQuietText(timeoutLabel)
        }
        if (answering) {
            // Keyed on the card id, like the reply state, and placed inside the answering branch
            // so it runs only while the entry is shown.
            LaunchedEffect(card.id) { answerFocus.requestFocus() }
            Row(horizontalArrangement = Arrangement.spacedBy(Space.s2), verticalAlignment = Alignment.CenterVertically) {
                ChiefField(
                    value = answer,
                    onValueChange = { answer = it },
                    placeholder = "Your answer",
                    modifier = Modifier.weight(1f).focusRequester(answerFocus).onFocusChanged(onFocusChanged),
                )
                // Blank answers cannot be sent. When singleWord is set, Send and every reply
                // button are disabled, but Cancel stays enabled.
                CardRowButton(
                    label = "Send",
                    kind = ButtonKind.PRIMARY,
                    enabled = answer.isNotBlank() && !singleWord,
                ) {
                    // Trim and keep the text before clearing the field; the launched reply reads
                    // this copy, so clearing first cannot blank it. The entry stays open after
                    // sending.
                    val a = answer.trim()
                    answer = ""
                    scope.launch { model.replyToCard(card, a) }
                }
                CardRowButton(label = "Cancel", kind = ButtonKind.QUIET) {
                    answering = false
                    answer = ""
                    // the field is leaving the tree; report it as unfocused
                    onFocusChanged(object : FocusState {
                        override val isFocused = false
                        override val hasFocus = false
                        override val isCaptured = false
                    })
                }
            }
        }
    }
}

/* ---------- the quiet: offers, never imposes ----------------------------- */

/**
 * Quieter and keep actions for a card. A card that does not offer a verb shows no
 * control for it; the buttons are disabled while [onStage]. Bound to [model].
 */
@Composable
internal fun QuieterActions(card: Card, quieter: CardQuieter, model: ChatModel, onStage: Boolean, modifier: Modifier) {
    // Actions are launched on the model's scope rather than one tied to this composable.
    val scope = model.scope
    Row(modifier = modifier, horizontalArrangement = Arrangement.spacedBy(Space.s2), verticalAlignment = Alignment.Top) {
        // Each control appears only for a verb the card offers, so the row can be empty.
        if (quieter.offers("quieter")) {
            ChiefButton(
                onClick = { scope.launch { model.quieterCard(card) } },
                kind = ButtonKind.PRIMARY,
                enabled = !onStage,
            ) { Text("Quieter") }
        }
        if (quieter.offers("keep")) {
            ChiefButton(
                onClick = { scope.launch { model.keepCard(card) } },
                kind = ButtonKind.QUIET,
                enabled = !onStage,
            ) { Text("Keep") }
        }
    }
}

/** A quiet note beside a card's choices, such as when it times out; nothing when it is empty. */
@Composable
private fun CardQuietText(words: String) {
    if (words.isNotEmpty()) ChiefText(words, ChiefType.small, Chief.colors.textMuted)
}
