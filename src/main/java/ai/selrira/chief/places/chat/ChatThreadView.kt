package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ThreadStopReceipt
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.places.LocalPeople
import ai.selrira.chief.places.PeopleMap
import ai.selrira.chief.places.filing.FilingLabelRow
import ai.selrira.chief.places.spaces.SpaceDiscussionRef
import ai.selrira.chief.shell.LocalOpenPlace
import ai.selrira.chief.shell.LocalShellAccount
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.FacePerson
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * One open conversation below its header: the find bar, the paused agent and what needs the
 * person, the messages with the reply pane beside or over them, the request at work, and the
 * composer; the request sheet and the sent-message editor open over it.
 */
@Composable
fun ChatThreadView(chat: ChatModel, thread: ChatThread) {
    // The thread is shown while this view is composed.
    DisposableEffect(thread) {
        thread.setVisible(true)
        onDispose { thread.setVisible(false) }
    }
    LaunchedEffect(thread) {
        if (thread.page == null && thread.loadState !is ChatThread.LoadState.Loading) thread.load()
    }
    ChatThreadsFrame(chat, thread, chat.title(thread.id), {}) {
        ChatThreadBody(chat, thread)
    }
}

/**
 * The body of an open conversation inside whichever frame holds it (the chat's ChatThreadsFrame,
 * or a space's thread view): find bar, paused agent, what needs the person, the messages with
 * their reading controls, the request at work, and the composer.
 */
@Composable
internal fun ChatThreadBody(chat: ChatModel, thread: ChatThread) {
    val me = LocalShellAccount.current?.person?.face ?: FacePerson("You", null, true)
    // The people map is provided whenever someone is signed in, the only time a thread shows.
    val people = LocalPeople.current ?: return
    val row = chat.row(thread.id)
    val ended = row?.ended == true
    val title = chat.title(thread.id)
    val agent = if (thread.shared) null else chat.agentRowFor(thread.id)
    val working = thread.page?.workingDetail
    Column(Modifier.fillMaxSize()) {
        if (thread.finding) ChatFindBar(chat, thread) { thread.finding = false }
        agent?.takeIf { it.paused }?.let { paused ->
            ChatPausedAgentBanner(
                paused,
                chat.wakingAgent != null,
                { chat.scope.launch { chat.resumeAgent(paused) } },
                { chat.onLink?.invoke("chief://agents/${paused.agentId}") },
            )
        }
        ChatAttentionStrip(chat, thread, { emptyList() })
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            val width = this.maxWidth
            val listState = rememberLazyListState()
            ThreadList(chat, thread, listState, me, people)
            Box(Modifier.align(Alignment.BottomCenter)) {
                ChatReadingControls(
                    chat, thread, listState, thread.messages, me, people,
                    width >= 600.dp, width,
                )
            }
        }
        Column(
            Modifier.fillMaxWidth().padding(Tokens.Space.s3, Tokens.Space.s2),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        ) {
            working?.let { request ->
                if (request.phase == "waiting_for_device") {
                    ChatWaitingComputer(request, chat, thread) { thread.requestOpen = true }
                } else {
                    ChatRequestRow(request, chat.api?.progressClock) { thread.requestOpen = true }
                }
            }
            ChatSentInThreadNote(thread)
            ChatComposer(
                chat, thread, thread.composer,
                if (thread.shared) title else null,
                thread.boundSpace,
                ended,
            )
        }
    }
    val messageId = working?.messageId
    if (thread.requestOpen && working != null && messageId != null) {
        ChatRequestSheet(chat, thread, working, messageId) { thread.requestOpen = false }
    }
    if (thread.sentEditShowing) ChatSentMessageEditor(thread)
}

/** The messages of the open conversation, newest at the bottom, with the read position kept. */
@Composable
private fun ThreadList(
    chat: ChatModel,
    thread: ChatThread,
    listState: LazyListState,
    me: FacePerson,
    people: PeopleMap,
) {
    val reading = thread.reading
    val page = thread.page
    val outgoing = thread.outgoing
    val cards = chat.cards(thread.id)
    // Keyed on whether a page exists and on the window a read brought, so the "New" line is fixed when the page loads
    // (a thread opened again shows its old window until its read lands): the read mark the shown messages send would
    // else take it (and its catch-up) away a moment after the conversation opens.
    val unread = remember(thread, page != null, thread.loaded, chat.me) { ChatItems.firstUnread(page, chat.me) }
    val items = remember(page, outgoing, cards, chat.me, unread) {
        ChatItems.build(
            page, outgoing.filter { thread.replyRootOf(it) == null }, cards,
            if (page?.typing == true) "Typing…" else null,
            me = chat.me,
            anchor = unread,
        )
    }
    val currentItems = rememberUpdatedState(items)
    val original = remember { mutableStateOf<ai.selrira.chief.client.places.ThreadReference?>(null) }
    val ref = thread.boundSpace?.let { SpaceDiscussionRef(it, thread.discussion) }
    // Follows the newest message while the reader is at the bottom.
    LaunchedEffect(items.size, reading.following) {
        if (reading.following && items.isNotEmpty()) listState.scrollToItem(items.size)
    }
    // A reply still being written grows in place: follow it down while reading the newest.
    LaunchedEffect(thread, listState) {
        watchSpokenLength(thread, reading, listState, currentItems)
    }
    // Scrolls to a message the reading asked for.
    LaunchedEffect(reading.target, items) {
        val target = reading.target ?: return@LaunchedEffect
        val at = items.indexOfFirst { it.key == target.id }
        if (at >= 0) {
            listState.animateScrollToItem(at + 1)
            reading.reachedTarget()
        }
    }
    // Reports the reader's scrolling and the messages seen.
    LaunchedEffect(listState, thread) {
        val saver = ReadingPositionSaver(reading, BooleanArray(1), 2, thread, listState, null, currentItems)
        snapshotFlow {
            val info = listState.layoutInfo
            val last = info.visibleItemsInfo.lastOrNull()?.index ?: 0
            val visible = info.visibleItemsInfo.mapNotNull { v ->
                (currentItems.value.getOrNull(v.index - 1) as? ChatItem.Message)?.message?.id
            }.toSet()
            Triple(listState.isScrollInProgress, info.totalItemsCount - 1 - last, visible)
        }.collectLatest { saver.onTriple(it) }
    }
    DisposableEffect(listState, thread) {
        onDispose {
            ReadingSaver(listState, thread, reading, thread.discussion, currentItems).dispose()
        }
    }
    LazyColumn(
        Modifier.fillMaxSize().dismissKeyboardOnFastChatScroll(listState),
        listState,
        PaddingValues(horizontal = Tokens.Space.s4, vertical = Tokens.Space.s4),
    ) {
        item(key = "top") { ThreadTop(chat, thread, items.isEmpty()) }
        items(count = items.size, key = { items[it].key }) { index ->
            val item = items[index]
            // Only the row the reading highlights is tinted and marked selected.
            val flash = reading.highlighted == item.key
            val top = if (item is ChatItem.Message && item.grouped || item is ChatItem.WorkLog) GROUPED_GAP else GROUP_GAP
            Box(
                Modifier.fillMaxWidth().padding(top = top)
                    .then(if (flash) Modifier.jumpTint(item.key) else Modifier)
                    .semantics { selected = flash },
                contentAlignment = Alignment.TopStart,
            ) {
                ThreadRow(chat, thread, item, me, people, ref, null) { original.value = it }
            }
        }
    }
    original.value?.let { reference -> ChatOriginalSheet(reference, chat) { original.value = null } }
}

/** One row of a conversation or of a reply thread ([rows] set), by what the item is. */
@Composable
internal fun ThreadRow(
    chat: ChatModel,
    thread: ChatThread,
    item: ChatItem,
    me: FacePerson,
    people: PeopleMap,
    ref: SpaceDiscussionRef?,
    rows: ChatThreadRows?,
    onOriginal: (ai.selrira.chief.client.places.ThreadReference) -> Unit,
) {
    val scope = chat.scope
    val openPlace = LocalOpenPlace.current
    when (item) {
        is ChatItem.Day -> ChatDayDivider(item.day)
        is ChatItem.Message -> androidx.compose.foundation.layout.Column {
            MessageRow(chat, thread, item, me, people, onOriginal, rows)
            // A run summary's own cards follow it, once each (ChatItems.summaryCards).
            ChatItems.summaryCards(item.message, thread.page, chat.cards(thread.id)).forEach {
                ChatCardView(it, chat, me)
            }
        }
        // Filing labels are drawn by a space's own thread view; a conversation builds none.
        is ChatItem.Filing -> FilingLabelRow(item.label.words, {})
        is ChatItem.Outgoing -> ChatOutgoingRow(thread, item.item)
        is ChatItem.Work -> ChatWorkCard(item.work, chat, thread, privateConversation = thread.coveredByPrivateWork)
        is ChatItem.WorkContinued -> ChatWorkContinued {
            item.work.anchorMessageId?.let { anchor -> scope.launch { thread.reveal(anchor) } }
        }
        is ChatItem.Working -> {
            val turn = item.turn
            val work = thread.page?.work?.firstOrNull { it.sourceMessageId == turn.userMessageId }
            val stop = if (turn.running) ({ scope.launch { thread.stopTurn(turn) }; Unit }) else null
            if (turn.state in TURN_RUN_CARD_STATES && work == null) {
                ChatTurnRunCard(turn, stop, chat.api?.progressClock)
            } else {
                ChatWorkingTurn(turn, work, stop, chat.api?.progressClock, item.waitingOnYou) { id -> chat.open(id) }
            }
        }
        is ChatItem.WorkLog -> ChatWorkLog(item.turn, thread)
        is ChatItem.ChiefLine -> ChatStatusLine(item.line.words)
        is ChatItem.Fold -> ChatFoldLine(item, chat.me, me, people) {
            val space = thread.boundSpace ?: return@ChatFoldLine
            ChatAgentFolds.setOpen(ChatAgentFolds.conversation(space, thread.discussion), item.run.first().id, true)
        }
        is ChatItem.FoldHide -> ChatFoldHide(item) {
            val space = thread.boundSpace ?: return@ChatFoldHide
            ChatAgentFolds.setOpen(ChatAgentFolds.conversation(space, thread.discussion), item.first, false)
        }
        is ChatItem.CardRow -> ChatCardView(item.card, chat, me)
        is ChatItem.MirrorTail -> ChatMirrorTailRow(chat, item)
        is ChatItem.MirrorCard -> ChatMirrorCardRow(chat, item, me)
        is ChatItem.Status -> ChatStatusLine(item.words, item.link)
        is ChatItem.Recovery -> {
            val turn = item.turn
            ChatTurnRecovery(
                turn,
                thread.content.stops[turn.id],
                thread.content.notes[ChatThreadContent.stopNote(turn.id)],
                turn.record.continuation?.let { { thread.composer.prepareContinuation(turn, null) } },
            )
        }
        ChatItem.NewLine -> ChatNewLine(chat, ref)
    }
}

/** A message of mine still on its way, with its state and what can be done about it. */
@Composable
private fun ChatOutgoingRow(thread: ChatThread, item: ChatOutgoing) {
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    val refused = item.state is ChatOutgoing.State.Refused
    ChatPersonMessage(
        text = item.text,
        quietState = item.stateWords,
        photoCount = item.attachments.size,
        quotedMessage = outgoingQuote(thread, item),
        isPending = item.state !is ChatOutgoing.State.Sent,
        onDiscard = if (refused && !item.stopRequested) ({ thread.retry(item.key) }) else null,
        onStopRequest = if (item.state is ChatOutgoing.State.Sending && item.attempted && !item.stopRequested) {
            { scope.launch { thread.stopSend(item.key) } }
        } else {
            null
        },
        voiceMemos = item.voiceMemos,
        fileNames = item.pendingFileNames,
        pendingFiles = item.pendingFiles,
        discardLabel = "Try again",
    )
}
