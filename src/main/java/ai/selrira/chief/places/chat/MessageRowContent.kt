/*
 * Draws the content of one chat timeline row. The speaker type picks the bubble: my own messages
 * get delivery ticks and a quiet status line. Chief and agent messages get a foldable voice
 * bubble, plus a catch-up button when their turn failed. Everyone else gets a plain bubble. The
 * chosen actions wrap the bubble and also drive the reaction chips. Media cards, reaction chips
 * and the message's carried details are then stacked beneath the bubble in that order.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ThreadMessage
import ai.selrira.chief.client.places.ThreadReference
import ai.selrira.chief.shell.Place
import ai.selrira.chief.client.places.ThreadWorking
import ai.selrira.chief.theme.AgentFacts
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.FacePerson
import ai.selrira.chief.theme.Tokens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * One timeline row's content: the speaker's bubble with the message's actions, optional media
 * cards, reaction chips and the details carried beneath the message.
 */
@Composable
fun MessageRowContent(
    given: ChatMessageActions,
    header: (@Composable () -> Unit)?,
    spoken: String,
    speaker: ChatSpeaker,
    me: FacePerson,
    message: ThreadMessage,
    inThread: ChatThreadRows?,
    thread: ChatThread,
    chat: ChatModel,
    item: ChatItem.Message,
    scope: CoroutineScope,
    quoted: String?,
    historicalAudio: (@Composable () -> Unit)?,
    /**
     * Whether files and non-audio historical media are drawn as cards beneath the bubble.
     */
    media: Boolean,
    request: ThreadWorking?,
    openOriginal: (ThreadReference) -> Unit,
    openPlace: (Place) -> Unit,
    agentFacts: Map<String, AgentFacts>,
) {
    // My own sent message with a revision can be edited (ChatSentMessageEditor).
    val actions = if (speaker is ChatSpeaker.Me && message.revision != null) {
        given.withEdit { thread.beginSentEdit(message) }
    } else {
        // Other people's messages, and my messages without a revision, keep the actions they were
        // given, so they offer no edit.
        given
    }
    ChatRow({ ChatSpeakerFace(speaker, me) }, header, spoken) {
        ChatMessageWithActions(actions) {
            // Binding the speaker as head lets the Chief and Agent branch pass the smart-cast
            // speaker straight to ChatFold.folds.
            when (val head = speaker) {
                is ChatSpeaker.Me -> {
                    // Inside a thread view, ticks are worked out against that thread's rows page.
                    // Otherwise the main thread page is used.
                    val page = inThread?.page ?: thread.page
                    val outcome = ChatItems.ticks(message, page, chat.me, thread.directedReceipts)
                    // Staff handling still in progress (or settled without a clean finish) keeps the delivery line.
                    val staffPending = message.staffPausePage != null || message.staffCard != null ||
                        message.staffDeliveryState in setOf("waiting", "queued", "delivered", "working") ||
                        (message.staffDeliveryState == "settled" &&
                            (message.staffDeliveryDisposition != "done" || message.staffDeliveryHandling == "declined"))
                    ChatPersonMessage(
                        text = message.text,
                        quietState = when {
                            // The quiet line shows only on my latest message, on a delivery
                            // problem, or while staff handling is pending. Staff delivery text
                            // wins over the tick word. A blank result hides the line. For example,
                            // if staffDelivery is an empty string, the elvis operator never falls
                            // back to the word, so no line is shown.
                            item.latestMine || outcome.problem || staffPending ->
                                (message.staffDelivery ?: outcome.word).takeIf { it.isNotBlank() }
                            else -> null
                        },
                        photoCount = message.photos,
                        quotedMessage = quoted,
                        onQuoteTap = openQuote(scope, thread, message).takeIf { inThread == null },
                        showStatus = outcome.blue,
                        showTime = outcome.count == 2,
                        voiceMemos = message.voiceMemos,
                        voiceTranscript = message.voiceTranscript,
                        voiceContent = historicalAudio,
                    )
                }
                is ChatSpeaker.Chief, is ChatSpeaker.Agent -> {
                    // The run summary is handed to the voice bubble as its summary.
                    val shared = message.runSummary
                    ChatFoldable(
                        message.id,
                        ChatFold.folds(
                            message = message,
                            speaker = head,
                            selected = chat.me,
                            facts = message.agentId?.let { agentFacts[it] },
                            searching = thread.finding,
                        ),
                    ) {
                        // Quote taps are wired only when this row is not inside a thread view. The
                        // same rule holds in all three speaker branches.
                        ChatVoiceMessage(
                            text = message.text,
                            photoCount = message.photos,
                            memos = message.voiceMemos,
                            operationalAlert = message.operationalAlert,
                            entry = message.runEntry,
                            api = chat.api,
                            summary = shared,
                            // A suggested prompt goes into the composer, to be sent or changed.
                            onSelect = { prompt -> thread.composer.writeDraft(prompt) },
                            transcript = message.voiceTranscript,
                            voiceNoteBody = historicalAudio,
                            quote = quoted,
                            onQuoteClick = openQuote(scope, thread, message).takeIf { inThread == null },
                        )
                    }
                    // A failed turn with a catch-up space offers a button that opens it.
                    val record = thread.page?.turns?.firstOrNull {
                        // Only a failed turn whose assistant message is this one counts. If
                        // several turns match, the first one is used.
                        it.assistantMessageId == message.id && it.state == "failed"
                    }?.record
                    val spaceId = record?.catchUpSpaceId
                    // The button appears only when the failed turn has a record and that record
                    // names a catch-up space.
                    if (record != null && spaceId != null) {
                        val rootId = record.catchUpRootId
                        // Keying remember on chat, spaceId and rootId rebuilds the click handler
                        // only when one of them changes. The root id is passed to openLink in two
                        // positions.
                        val openBrief = remember(chat, spaceId, rootId) {
                            { chat.openLink(spaceId, rootId, rootId) }
                        }
                        ChiefButton(openBrief, ButtonKind.SECONDARY, true) {
                            Text("Catch up receipt")
                        }
                    }
                }
                is ChatSpeaker.Other -> ChatOtherMessage(
                    text = message.text,
                    quote = quoted,
                    voiceMemos = message.voiceMemos,
                    onQuote = openQuote(scope, thread, message).takeIf { inThread == null },
                    transcript = message.voiceTranscript,
                    content = historicalAudio,
                )
            }
        }
        // With media off, files and non-audio historical media are not drawn here. Audio media
        // still reaches the bubble through historicalAudio.
        if (media) {
            Column(
                modifier = Modifier.widthIn(max = MEDIA_MOST),
                verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            ) {
                message.files.forEach { ChatFileCard(it, thread) }
                // Keying each card by media id keeps that card's composition state tied to its
                // item if the list changes order.
                message.historicalMedia.filter { !it.isAudio }.forEach { media ->
                    key(media.id) { ChatHistoricalMedia(media, thread) }
                }
            }
        }
        if (message.reactions.isNotEmpty()) {
            // Reactions are grouped by emoji in order of first appearance. For example, thumbs,
            // heart, thumbs gives two groups, with two entries under thumbs. The react adapter
            // drops a null emoji, and when actions.react is null the chips get no handler.
            ChatReactionChips(
                message.reactions.groupBy { it.emoji }.map { (emoji, all) -> ChatReactionGroup(emoji, all) },
                actions.selectedReaction,
                actions.react?.let { react -> { emoji: String? -> emoji?.let(react) } },
                actions.viewer,
            )
        }
        // A retry is launched in the row's coroutine scope with same set to true. Suggested words
        // are written into the composer draft, and the composer is then asked for focus so the
        // user can send or edit them.
        MessageCarries(
            chat,
            thread,
            message,
            speaker,
            request,
            { id -> scope.launch { thread.retryRequest(id, same = true) } },
            { words -> thread.composer.writeDraft(words); thread.composer.requestFocus() },
            openOriginal,
        )
    }
}
