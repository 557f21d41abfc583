/*
 * Named click, focus and semantics handlers for chat rows: thread turns, messages, the
 * new-messages line and the thread top. Most forward one call to a ChatThread, its composer, the
 * ChatModel or a MutableState. Suspend work starts with scope.launch, so the handler returns at
 * once and the coroutine lives and is cancelled with the caller's scope. Handlers that take a
 * ChatItem cast it to one subtype, so callers must pass the matching item or a ClassCastException
 * follows.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.Card
import ai.selrira.chief.client.places.ChatApi
import ai.selrira.chief.client.places.MessageAskOwner
import ai.selrira.chief.client.places.ThreadMessage
import ai.selrira.chief.client.places.ThreadMessageReceiptInfo
import ai.selrira.chief.client.places.ThreadTurn
import ai.selrira.chief.places.spaces.SpaceDiscussionRef
import ai.selrira.chief.shell.Place
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch


// Left out of the build: the compiled lambdas of MessageRow, ThreadRow, ChatNewLine and ThreadTop
// that nothing calls (their callers hold the same code), cut from ChatPlace.6.kt.
fun threadRowCatchUp(scope: CoroutineScope, thread: ChatThread, turn: ThreadTurn) { scope.launch { catchUpTurn(thread, turn) } }

/**
 * The turn's catch-up root id goes in as both the second and the third argument of openLink.
 */
fun threadRowOpenRoot(model: ChatModel, s: String, turn: ThreadTurn) { model.openLink(s, turn.record.catchUpRootId, turn.record.catchUpRootId) }

/**
 * Launched rather than awaited, so the follow-up outlives the click callback but not the scope
 * passed in.
 */
fun threadRowTurnFollowUp(scope: CoroutineScope, thread: ChatThread, turn: ThreadTurn) { scope.launch { followUpTurn(thread, turn) } }

fun threadRowTurnRetry(scope: CoroutineScope, thread: ChatThread, turn: ThreadTurn) { scope.launch { retryTurn(thread, turn) } }

fun threadRowOpenItem(model: ChatModel, it: String) { model.open(it) }

/**
 * Any item that is not WorkContinued throws on the cast. A null anchorMessageId does nothing;
 * otherwise the anchor message opens in a launched coroutine.
 */
fun threadRowWorkContinued(item: ChatItem, scope: CoroutineScope, thread: ChatThread) { (item as ChatItem.WorkContinued).work.anchorMessageId?.let { anchor -> scope.launch { openAnchorMessage(thread, anchor) } } }

/**
 * Only raises the flag; whatever reads requestOpen does the opening.
 */
fun threadRowRequestOpen(thread: ChatThread) { thread.requestOpen = true }

/**
 * Casts to Filing; a null callback skips the call, otherwise it receives the label's burst text.
 */
fun threadRowFilingBurst(function: ((String) -> Unit)?, it: ChatItem) { function?.invoke((it as ChatItem.Filing).label.burst) }

/**
 * Without a bound space nothing happens. The fold key is the id of the run's first entry, so an
 * empty run throws NoSuchElementException.
 */
fun threadRowOpenFold(thread: ChatThread, it: ChatItem) { val s = thread.boundSpace ?: return; ChatAgentFolds.setOpen(ChatAgentFolds.conversation(s, thread.discussion), (it as ChatItem.Fold).run.first().id, true) }

/**
 * Uses the same conversation key as threadRowOpenFold but closes the fold, keyed by
 * FoldHide.first.
 */
fun threadRowHideFold(thread: ChatThread, it: ChatItem) { val s = thread.boundSpace ?: return; ChatAgentFolds.setOpen(ChatAgentFolds.conversation(s, thread.discussion), (it as ChatItem.FoldHide).first, false) }

/**
 * A fixed accessibility label; chatNewLineSetDescription is the variant for caller-supplied text.
 */
fun chatNewLineDescription(receiver: SemanticsPropertyReceiver) { receiver.contentDescription = "New messages" }

fun chatNewLineCatchUp(model: ChatModel, ref: SpaceDiscussionRef) { model.catchUpPrivately(ref) }

fun chatNewLineSetDescription(s2: String, receiver: SemanticsPropertyReceiver) { receiver.contentDescription = s2 }

/**
 * The optional text goes to prepareContinuation unchanged, null included.
 */
fun continuationPrepare(thread: ChatThread, turn: ThreadTurn, s: String?) { thread.composer.prepareContinuation(turn, s) }

// On the thread's root message, a quote goes into the composer (or the composer takes focus); any other message gets a reply.
fun messageRowReply(thread: ChatThread, message: ThreadMessage, rows: ChatThreadRows, s: String?) { val tc = thread.threadComposer ?: return; if (!message.id.equals(rows.root, ignoreCase = true)) tc.reply(message, s) else if (s != null) tc.insertReplyQuote(s) else tc.requestFocus() }

/**
 * Always opens with start = true; the optional second id is passed through as quotedId.
 */
fun messageRowOpenThread(thread: ChatThread, s: String, s1: String?) { thread.openThread(s, start = true, quotedId = s1) }

fun messageRowQuickReply(thread: ChatThread, s: String, s1: String) { thread.quickReply(s, s1) }

/**
 * Replies through the main composer, whereas messageRowReply uses threadComposer and treats the
 * root message differently.
 */
fun messageRowReplyTo(thread: ChatThread, message: ThreadMessage, s: String?) { thread.composer.reply(message, s) }

fun messageRowInvokeNull(function: (String?) -> Unit) { function(null) }

fun messageRowCollapse(state: MutableState<Boolean>) { state.value = false }

/**
 * Seen-marking runs in a launched coroutine, so the action menu opens without waiting for it.
 */
fun messageRowStartActions(scope: CoroutineScope, thread: ChatThread) { scope.launch { markMessageRowSeen(thread) } }

fun messageRowBeginEdit(thread: ChatThread, message: ThreadMessage) { thread.beginSentEdit(message) }

fun messageRowReact(thread: ChatThread, message: ThreadMessage, emoji: String) { thread.react(message, emoji) }

fun messageRowCatchUpAction(scope: CoroutineScope, model: ChatModel, message: ThreadMessage, thread: ChatThread) { scope.launch { messageRowCatchUp(model, message, thread) } }

/**
 * Recording the message id is the whole action; the chooser reads choosingChiefFor.
 */
fun messageRowChooseChief(thread: ChatThread, message: ThreadMessage) { thread.choosingChiefFor = message.id }

/**
 * Both ids are forced non-null, so a null throws NullPointerException. Only the second is
 * lowercased: "Ops" becomes "ops", so ids that differ only in case give the same ref.
 */
fun messageRowCatchUpPrivately(model: ChatModel, s: String?, s1: String?) {
    model.catchUpPrivately(SpaceDiscussionRef(s!!, s1!!.lowercase()))
}

fun messageRowExpand(state: MutableState<Boolean>) { state.value = true }

fun messageRowWords(function: (String) -> Unit, words: String) { function(words) }

fun messageRowRingWidthNote(): String { return "a focus ring's width" }

fun messageRowRingNote(): String { return "the ring sits a little outside the row" }

/**
 * Mirrors focus into the state, true while focused and false once focus leaves.
 */
fun messageRowFocusChanged(state: MutableState<Boolean>, it: FocusState) { state.value = it.isFocused }

fun messageCarriesExpandOn(state: MutableState<Boolean>) { state.value = true }

fun messageCarriesExpandOff(state: MutableState<Boolean>) { state.value = false }

fun messageCarriesRequestOpen(thread: ChatThread) { thread.requestOpen = true }

fun messageCarriesOpenMemory(function: (Place) -> Unit) { function(Place.MEMORY) }

fun messageCarriesReplyToAgent(thread: ChatThread, message: ThreadMessage) { replyToAgentOf(thread, message) }

fun messageCarriesReplyAction(scope: CoroutineScope, thread: ChatThread, s: String) { scope.launch { carriesReplyToAgent(thread, s) } }

fun messageCarriesOpenAgentAction(scope: CoroutineScope, model: ChatModel, s: String) { scope.launch { carriesOpenAgent(model, s) } }

/**
 * Builds an agents link from the id; a null onLink means the click does nothing.
 */
fun messageCarriesOpenAgentLink(model: ChatModel, s: String) { model.onLink?.invoke("chief://agents/$s") }

fun messageCarriesOpenAgentsPage(scope: CoroutineScope, model: ChatModel) { scope.launch { carriesOpenAgentsPage(model) } }

fun messageCarriesOpenAgents(function: (Place) -> Unit) { function(Place.AGENTS) }

/**
 * The card id is prefixed with "item:" before openCardLink sees it.
 */
fun messageCarriesOpenCard(model: ChatModel, s: String) { model.openCardLink("item:$s") }

fun mentionOfChoice(composer: ChatThread.Composer, choice: ChatMentionChoice) { composer.mention(choice) }

fun askOwnerSend(scope: CoroutineScope, thread: ChatThread, message: ThreadMessage, owner: MessageAskOwner) { scope.launch { askOwnerAnswer(thread, message, owner) } }

/**
 * The coroutine runs threadTopRetry, not retryLoad directly.
 */
fun threadTopLoadAll(scope: CoroutineScope, thread: ChatThread) { scope.launch { threadTopRetry(thread) } }

/**
 * Calls the same retryLoad as threadTopRetryLoadAgain; the two are separate hooks with one effect.
 */
fun threadTopRetryLoad(thread: ChatThread) { thread.retryLoad() }

fun threadTopRetryLoadAgain(thread: ChatThread) { thread.retryLoad() }

fun chatPrivateNoticeSemantics(receiver: SemanticsPropertyReceiver) { }

fun chatPausedAgentBannerNote(): String { return "pause explanation" }
