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


fun outgoingQuote(thread: ChatThread, outgoing: ChatOutgoing): String? {
    val id = outgoing.replyTo ?: return null
    if (id == thread.discussion) return null
    // A reply to the thread's own discussion shows no quote. Otherwise the thread's own words for
    // the target come first, then the outgoing label, then fixed text.
    return thread.replyWords(id) ?: outgoing.replyLabel ?: "An earlier message"
}

fun quote(thread: ChatThread, message: ThreadMessage): String? {
    val id = message.replyTo ?: return null
    val preview = message.replyPreview
    // Here a preview label wins over the thread's words, which is the reverse of the order in
    // outgoingQuote.
    if (preview != null && preview.label != null) return preview.label
    return thread.replyWords(id) ?: "An earlier message"
}

fun openQuote(scope: CoroutineScope, thread: ChatThread, message: ThreadMessage): (() -> Unit)? {
    // Only a UUID-shaped reply target gets a tap action; any other target returns null, so the
    // quote has no handler.
    val target = message.replyTo?.takeIf { ChatApi.isUuid(it) } ?: return null
    return { scope.launch(block = OpenQuoteReveal(thread, target)) }
}

fun cardReply(model: ChatModel, thread: ChatThread, card: Card): (() -> Unit)? {
    // A thread whose row is ended gets no reply action. A missing row does not count as ended.
    if (model.row(thread.id)?.ended == true) return null
    if (!thread.canReply(card)) return null
    return { thread.composer.reply(card) }
}

/**
 * Shows the most specific details the message has: its communication, a directed
 * receipt with its detail, receipt info for the user's own messages, or plain details.
 */
@Composable
fun ChatMessageDetailsDialog(model: ChatModel, thread: ChatThread, message: ThreadMessage, speaker: ChatSpeaker, function: () -> Unit) { val communication = message.communication; val directedReceipt = message.directedId?.let { thread.directedReceipts[it] }; val delivery = directedReceipt?.detail; val info = if (communication == null && speaker is ChatSpeaker.Me) ThreadMessageReceiptInfo.forMessage(message, model.me) else null; if (communication != null) ChatCommunicationDialog(message, communication, thread, function) else if (directedReceipt != null && delivery != null) ChatDirectedReceiptDetail(directedReceipt, delivery, thread, function) else if (info != null) ChatReceiptInfoDialog(info, function) else ChatPlainDetailsDialog(speakerName(speaker), message.at, message.machine, function, when { speaker is ChatSpeaker.Me -> message.staffDelivery ?: ChatItems.ticks(message, thread.page, model.me, thread.directedReceipts).word else -> null }) }

