package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.Card
import ai.selrira.chief.client.places.CardOption
import ai.selrira.chief.client.places.NotUsefulReason
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// This file holds one section of the chat card helpers: small callbacks and
// forwarders for note, question, draft, menu and option handling. The members
// listed below are declared in the other sections and are used here.
//
// fun notUsefulReason(state: MutableState<NotUsefulReason?>): NotUsefulReason?
// fun setNotUsefulReason(state: MutableState<NotUsefulReason?>, reason: NotUsefulReason?)
// fun setNotUsefulNote(state: MutableState<String>, note: String)
// fun setCompactExpanded(state: MutableState<Boolean>, value: Boolean)
// fun setCompactDetailsShown(state: MutableState<Boolean>, value: Boolean)
// fun setQuestionOpen(state: MutableState<Boolean>, value: Boolean)
// fun setQuestionText(state: MutableState<String>, text: String)
// fun setMenuItems(state: MutableState<List<CardOption>?>, items: List<CardOption>?)
// fun setMenuOpen(state: MutableState<Boolean>, value: Boolean)
// fun draftText(state: MutableState<String>): String
// fun setDraftText(state: MutableState<String>, text: String)
// fun setDraftBusy(state: MutableState<Boolean>, busy: Boolean)
// fun onChatCardResult(model: ChatModel, card: Card, state: MutableState<Boolean>, state1: MutableState<String>, scope: CoroutineScope, state2: MutableState<Boolean>, result: ActivityResult)
// fun onCardOptionPicked(card: Card, scope: CoroutineScope, context: Context, model: ChatModel, launcher: ManagedActivityResultLauncher<*, *>, state: MutableState<Boolean>, state1: MutableState<String>, state2: MutableState<Boolean>, option: CardOption)

// The not-useful note is capped at 500 characters.
private const val DOWN_NOTE_MAX = 500

/**
 * Input is cut rather than refused: pasting 620 characters keeps the first 500 and silently drops
 * the last 120, while shorter text passes through unchanged.
 */
private fun onNoteChanged(notUsefulNote: MutableState<String>, value: String) = setNotUsefulNote(notUsefulNote, value.take(DOWN_NOTE_MAX))

// Sends only once a reason has been picked.
private fun onNotUsefulSend(scope: CoroutineScope, notUsefulReasonState: MutableState<NotUsefulReason?>, model: ChatModel, card: Card, notUsefulNote: MutableState<String>) =
    notUsefulReason(notUsefulReasonState)?.let { scope.launch { model.submitNotUseful(card, it, notUsefulNote) } } ?: Unit

private fun onNotUsefulCancel(onDismiss: () -> Unit, notUsefulReason: MutableState<NotUsefulReason?>, notUsefulNote: MutableState<String>) {
    // Reason and note are cleared before dismissing, so the sheet reopens empty, and a send
    // without a new reason does nothing.
    setNotUsefulReason(notUsefulReason, null); setNotUsefulNote(notUsefulNote, ""); onDismiss()
}

private fun needsCardLabel() = "a needs card"

private fun needsGapsSemantics(semantics: SemanticsPropertyReceiver) { }

private fun onCompactExpandedChanged(compactExpanded: MutableState<Boolean>, expanded: Boolean) = setCompactExpanded(compactExpanded, expanded)

private fun onCompactDetailsChanged(compactDetailsShown: MutableState<Boolean>, shown: Boolean) = setCompactDetailsShown(compactDetailsShown, shown)

private fun onQuestionTextChanged(questionText: MutableState<String>, value: String) = setQuestionText(questionText, value)

/**
 * Only isFocused is passed on; other FocusState flags are ignored.
 */
private fun onQuestionFocusChanged(setFocused: (Boolean) -> Unit, state: FocusState) = setFocused(state.isFocused)

private fun onQuestionSend(scope: CoroutineScope, model: ChatModel, card: Card, questionText: MutableState<String>) {
    // This passes the state holder itself, not a copy of its current string.
    scope.launch { model.submitQuestion(card, questionText) }
}

private fun onQuestionCancel(setFocused: (Boolean) -> Unit, questionOpen: MutableState<Boolean>, questionText: MutableState<String>) {
    setQuestionOpen(questionOpen, false); setQuestionText(questionText, ""); setFocused(false)
}

/**
 * A false value leaves the property unset rather than marking it as not selected.
 */
private fun applySelected(selected: Boolean, semantics: SemanticsPropertyReceiver) { if (selected) semantics.selected = true }

private fun onMenuDismiss(menuItems: MutableState<List<CardOption>?>, menuExpanded: MutableState<Boolean>) {
    setMenuItems(menuItems, null); setMenuOpen(menuExpanded, false)
}

private fun applyMenuDescription(semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = "More for this card"
}

private fun onMenuClose(menuExpanded: MutableState<Boolean>) = setMenuOpen(menuExpanded, false)

private fun onDraftTextChanged(refineText: MutableState<String>, value: String) = setDraftText(refineText, value)

// Reads the draft and closes the field before sending it.
private fun onDraftSend(setFocused: (Boolean) -> Unit, scope: CoroutineScope, refineText: MutableState<String>, model: ChatModel, card: Card) {
    // The draft is read before focus is dropped and before the coroutine starts, so the text sent
    // is the one present at the tap, and later edits do not change it.
    val text = draftText(refineText)
    setFocused(false)
    scope.launch { model.submitDraft(card, text) }
}

private fun onDraftCancel(setFocused: (Boolean) -> Unit) = setFocused(false)

/**
 * This only ever sets busy to true; nothing here clears it.
 */
private fun onDraftBusy(refineBusy: MutableState<Boolean>) = setDraftBusy(refineBusy, true)

/**
 * The three states map by position to state, state1 and state2, so their order must match the
 * callee.
 */
private fun forwardChatCardResult(
    model: ChatModel,
    card: Card,
    startBusy: MutableState<Boolean>,
    busyFor: MutableState<String>,
    scope: CoroutineScope,
    disputeFailed: MutableState<Boolean>,
    result: ActivityResult,
) = onChatCardResult(model, card, startBusy, busyFor, scope, disputeFailed, result)

/**
 * Argument order matches onCardOptionPicked exactly; swapping the Boolean states would compile but
 * mix them up.
 */
private fun forwardCardOptionPicked(
    card: Card,
    scope: CoroutineScope,
    context: Context,
    model: ChatModel,
    launcher: ManagedActivityResultLauncher<*, *>,
    startBusy: MutableState<Boolean>,
    busyFor: MutableState<String>,
    disputeFailed: MutableState<Boolean>,
    option: CardOption,
) = onCardOptionPicked(card, scope, context, model, launcher, startBusy, busyFor, disputeFailed, option)
