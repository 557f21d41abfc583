package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ChatApi
import ai.selrira.chief.client.places.ConversationMedia
import ai.selrira.chief.contract.Drawing
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.drawBehind
import ai.selrira.chief.guard.onFocusChanged
import ai.selrira.chief.guard.onKeyEvent
import ai.selrira.chief.places.PeopleMap
import ai.selrira.chief.shell.LocalOpenPlace
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.FacePerson
import ai.selrira.chief.theme.LocalAgentFacts
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** One chat message: its body with the hover actions and swipe-to-reply, then, under a space
 *  discussion's root, the replies to it. */
@Composable
fun MessageRow(
    chat: ChatModel,
    thread: ChatThread,
    message: ChatItem.Message,
    person: FacePerson,
    map: PeopleMap,
    openTask: (ai.selrira.chief.client.places.ThreadReference) -> Unit,
    /** The reply thread this row renders inside, if any. */
    rows: ChatThreadRows? = null,
) {
    val addressed = message.message
    val scope = chat.scope
    val openTaskOnBoard = LocalOpenPlace.current
    // Reference identity, not equality: only the very object in thread.pushed leads, and a leading
    // message gets no reply, reaction, mention or correction.
    val leads = addressed === thread.pushed
    // A thread with no row counts as not ended.
    val ended = chat.row(thread.id)?.ended == true
    val canReply = !leads && !ended && thread.canReply(addressed)
    val speaker = ChatSpeaker.of(addressed, chat.me, person, map)
    val facts = LocalAgentFacts.current
    // The space this thread is bound to, only while that space is the one shown.
    val boundSpace = thread.boundSpace?.takeIf { space ->
        thread.opensThreads && chat.showingSpace &&
            chat.spaces.open?.space == space
    }
    // Set for any message other than the leading one while its bound space is shown, not only for
    // the root itself.
    val discussiveRoot = boundSpace?.takeIf { !leads }?.let { thread.rootOf(addressed) }
    val beside = LocalThreadsBeside.current
    // Where a reply goes: the reply thread's rows, the discussion root's thread, or this thread.
    val reply: ((String) -> Unit)? = when {
        !canReply -> null
        rows != null -> { text -> rows.reply(thread, addressed, text) }
        discussiveRoot != null -> if (beside) {
            { text -> thread.replyBeside(discussiveRoot, text) }
        } else {
            { text -> thread.replyUnder(discussiveRoot, text) }
        }
        else -> { text -> thread.replyTo(addressed, text) }
    }
    // A swipe sends an empty text through the same route a typed reply would take.
    val swipeReply: (() -> Unit)? = reply?.let { send -> { send("") } }
    var naming by remember(addressed.id) { mutableStateOf(false) }
    val chiefRouting = addressed.chiefRouting
    // Only a discussion's own root, outside a reply thread, can be named.
    val canName = boundSpace != null && discussiveRoot != null &&
        discussiveRoot.equals(addressed.id, ignoreCase = true) && rows == null
    if (naming && boundSpace != null && discussiveRoot != null) {
        ChatNameRootDialog(chat, boundSpace, discussiveRoot) { naming = false }
    }
    val copyFull: () -> Unit = { scope.launch { thread.copyFull() } }
    // Only your own messages that carry a revision can be withdrawn.
    val delete: (() -> Unit)? = if (speaker is ChatSpeaker.Me && addressed.revision != null) {
        { thread.withdraw(addressed) }
    } else null
    // Reactions need the user, the thread and the message ids all to be UUIDs, and the chat must
    // not be paused.
    val react: ((String) -> Unit)? = if (
        !leads && !chat.paused && chat.me?.let { ChatApi.isUuid(it) } == true && !ended &&
        ChatApi.isUuid(thread.id) && ChatApi.isUuid(addressed.id)
    ) {
        { emoji -> thread.react(addressed, emoji) }
    } else null
    // Only the user's own reaction counts, not one made by an agent; ids are compared lowercased.
    val agentReaction = addressed.reactions
        .firstOrNull { reaction ->
            reaction.userId == chat.me?.lowercase() && reaction.agentId == null
        }
        ?.emoji
    val reactions = addressed.reactions
    // Forking needs your own message with a UUID id, in an unshared thread that has an agent row.
    val diverge: (() -> Unit)? = if (
        speaker is ChatSpeaker.Me &&
        !thread.shared &&
        ChatApi.isUuid(addressed.id) &&
        chat.agentRowFor(thread.id) != null
    ) {
        { scope.launch { chat.forkConversationAt(thread, addressed) } }
    } else null
    val mention = if (!leads && !ended) {
        // Inside a reply thread the thread composer is used if there is one, otherwise the main
        // composer.
        mentionOf(thread, (if (rows != null) thread.threadComposer else null) ?: thread.composer, addressed, speaker, chat.me)
    } else null
    // Correction needs routing that allows it, and either a known recipient schema or no recipient
    // URL for the message.
    val correct: (() -> Unit)? = if (
        chiefRouting != null && chiefRouting.canCorrect &&
        !leads &&
        (
            chiefRouting.recipientSchema != null ||
                thread.recipientUrl(addressed.id) == null
        )
    ) {
        { thread.beginChiefCorrection(addressed) }
    } else null
    // A missing reply count counts as zero. An unknown space also gives no pane, because null is
    // not equal to false.
    val openSpacePane: (() -> Unit)? = if (
        canName && (addressed.threadReplyCount ?: 0) > 0 &&
        chat.spaces.people[boundSpace]?.oneOnOne == false
    ) {
        { chat.openSpaceDiscussion(boundSpace, discussiveRoot) }
    } else {
        null
    }
    val nameDiscussion: (() -> Unit)? = if (canName) {
        { naming = true }
    } else {
        null
    }
    val details: @Composable (() -> Unit) -> Unit = { close ->
        ChatMessageDetailsDialog(chat, thread, addressed, speaker, close)
    }
    val language = chat.me?.lowercase()
    val plainText = addressed.text.isNotBlank() && addressed.runEntry == null && addressed.runSummary == null
    val hoverReply: ((String) -> Unit)? = reply?.let { send -> { text: String -> send(text) } }
    val actions = ChatMessageActions(
        addressed.id,
        addressed.text,
        link(thread, addressed),
        swipeReply,
        copyFull,
        delete,
        react,
        agentReaction,
        reactions,
        diverge,
        mention,
        correct,
        openSpacePane,
        nameDiscussion,
        details,
        language,
        plainText,
        hoverReply,
    )
    // The work in progress, when it belongs to this message.
    val live = thread.page?.workingDetail?.takeIf { it.messageId == addressed.id }
    // Historical audio gets its own cards; other files stay with the message body.
    val voiceFiles = addressed.historicalMedia.filter(ConversationMedia::isAudio)
    val voiceCards = voiceFiles.takeIf(List<ConversationMedia>::isNotEmpty)?.let { files ->
        @Composable {
            files.forEach { file ->
                key(file.id) { ChatHistoricalMedia(file, thread) }
            }
        }
    }
    val detail = if (speaker is ChatSpeaker.Chief || speaker is ChatSpeaker.Agent) {
        ChatItems.headerDetail(addressed)
    } else null
    // A grouped message follows its speaker's previous one and shows no header of its own.
    val header = if (!message.grouped) {
        @Composable { ChatSpeakerHeader(speaker, addressed.at, detail, false) }
    } else null
    // Joins the speaker name and clock time with a comma, skipping whichever is null.
    val age = listOfNotNull(
        speakerName(speaker),
        addressed.at?.let(ChatTimes::clock),
    ).joinToString(", ")
    // Something to show below the text: files, or historical media other than audio.
    val grounded = addressed.files.isNotEmpty() || addressed.historicalMedia.any { !it.isAudio }
    // The root is tinted while its thread is open or while the composer is replying under it.
    val replyingUnder = rows == null && discussiveRoot != null &&
        discussiveRoot.equals(addressed.id, ignoreCase = true) &&
        (thread.openThread == discussiveRoot || thread.composer.replyingUnder == discussiveRoot)
    // Quotes in a reply thread are keyed by the lowercased message id.
    val quoted = if (rows != null) rows.quotes[addressed.id.lowercase()] else quote(thread, addressed)
    val lead = rows == null && discussiveRoot != null && discussiveRoot.equals(addressed.id, ignoreCase = true)
    val rowFocus = if (lead) remember { FocusRequester() } else null
    val input = LocalInputModeManager.current
    val targetRequest = thread.focusRoot?.takeIf { focus ->
        lead && focus.root.equals(discussiveRoot, ignoreCase = true)
    }
    // Each focus request on this root is taken once, a frame after it is asked for.
    LaunchedEffect(targetRequest?.count) {
        val request = targetRequest ?: return@LaunchedEffect
        if (rowFocus == null || request.count == thread.rootFocusTaken) return@LaunchedEffect
        // Marked as taken before the attempt, so a failed request is not retried.
        thread.rootFocusTaken = request.count
        if (request.byKey) input.keyboardMode()
        // Waits one frame so the requester can attach to the laid-out row before focus is asked
        // for.
        withFrameNanos { }
        try {
            rowFocus.requestFocus()
        } catch (e: IllegalStateException) {
            // The requester is not attached; the row stays unfocused.
        }
    }
    var rowFocused by remember(addressed.id) { mutableStateOf(false) }
    val ring = Drawing.pre(Tokens.Border.focus, 1.dp..3.dp) { "focus ring width" }
    val gap = Drawing.pre(Tokens.Space.s1, 2.dp..8.dp) { "focus ring gap" }
    val focusColor = Chief.colors.focus
    val exact = if (discussiveRoot != null && lead) discussiveRoot else null
    // A focused root opens its thread on T or the right arrow, and draws a ring while focused.
    val keys = if (exact == null) {
        null
    } else {
        Modifier.onKeyEvent { event ->
            val plain = !event.isCtrlPressed && !event.isAltPressed && !event.isMetaPressed && !event.isShiftPressed
            val opens = rowFocused && event.type == KeyEventType.KeyDown && plain &&
                (event.key == Key.T || event.key == Key.DirectionRight)
            if (opens) thread.openThread(exact, true)
            // Only the keys that open the thread are consumed; all others pass on.
            opens
        }.onFocusChanged { rowFocused = it.isFocused }.focusable()
            .then(
                if (rowFocused) Modifier.drawBehind {
                    val width = ring.toPx()
                    // Half the stroke plus the gap puts the ring's inner edge a full gap outside
                    // the row. With a 2dp ring and a 4dp gap the inset is 5dp and the corner
                    // radius is 9dp.
                    val inset = width / 2 + gap.toPx()
                    val radius = 4.dp.toPx() + inset
                    drawRoundRect(focusColor, topLeft = Offset(-inset, -inset), size = Size(size.width + inset * 2, size.height + inset * 2), cornerRadius = CornerRadius(radius), style = Stroke(width = width))
                } else Modifier,
            )
    }
    val rowModifier = Modifier.fillMaxWidth()
        .then(rowFocus?.let { Modifier.focusRequester(it) } ?: Modifier)
        .then(keys ?: Modifier)
        .then(if (replyingUnder) Modifier.replyingTint() else Modifier)
    Column(rowModifier, verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
        ChatSwipeToReply(swipeReply) {
            MessageRowContent(
                actions,
                header,
                age,
                speaker,
                person,
                addressed,
                rows,
                thread,
                chat,
                message,
                scope,
                quoted,
                voiceCards,
                grounded,
                live,
                openTask,
                openTaskOnBoard,
                facts,
            )
        }
        // Replies are listed only in the discussion view and never inside a reply thread.
        if (discussiveRoot != null && rows == null) {
            Box(Modifier.fillMaxWidth().padding(start = CHAT_WORDS_INSET)) {
                ChatRepliesUnder(chat, thread, addressed, person, map)
            }
        }
    }
}
