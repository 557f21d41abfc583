/*
 * Draws the chat screen and the pieces of each message row. ChatPlace shows either the open
 * conversation or the chat list, and puts the agent facts on LocalAgentFacts for everything below
 * it. ChatConversationView hands a shown space over to SpaceChatView. Otherwise it keeps the open
 * header sheet and side panel in state remembered per thread id, so both reset when the thread
 * changes. MessageRow turns model and thread state into nullable action callbacks, where null
 * means the action is not offered, and passes them as ChatMessageActions to MessageRowContent. The
 * small functions at the end work out reply quotes, the scroll distance from the bottom, and card
 * replies.
 */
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
import ai.selrira.chief.client.places.DirectoryAgent
import ai.selrira.chief.client.places.MessageAccess
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Alignment
import ai.selrira.chief.client.places.ThreadMessage
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.Tokens.Space
import androidx.compose.foundation.layout.FlowRow
import ai.selrira.chief.guard.BackHandler
import ai.selrira.chief.places.firstsession.FirstSessionSheetView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.CompositionLocalProvider
import ai.selrira.chief.client.places.ConversationKind
import ai.selrira.chief.places.spaces.SpaceChatView
import ai.selrira.chief.shell.Place
import ai.selrira.chief.theme.EmptyAction
import ai.selrira.chief.theme.EmptyState
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import ai.selrira.chief.client.places.Card
import ai.selrira.chief.client.places.MessageAskOwner
import ai.selrira.chief.client.places.ThreadMessageReceiptInfo
import ai.selrira.chief.client.places.ThreadTurn
import ai.selrira.chief.places.spaces.SpaceDiscussionRef
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import kotlinx.coroutines.CoroutineScope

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
    // The comparison is by identity, so only the exact pushed message object counts as leading.
    // That message gets no reply, reaction, mention or correction, and it is never treated as a
    // discussion root.
    val leads = addressed === thread.pushed
    // A thread with no list row counts as not ended, because `== true` turns a null row into
    // false.
    val ended = chat.row(thread.id)?.ended == true
    val canReply = !leads && !ended && thread.canReply(addressed)
    val speaker = ChatSpeaker.of(addressed, chat.me, person, map)
    val facts = LocalAgentFacts.current
    // The space this thread is bound to, only while that space is the one shown.
    val boundSpace = thread.boundSpace?.takeIf { space ->
        thread.opensThreads && chat.showingSpace &&
            chat.spaces.open?.space == space
    }
    // This is the id of the discussion root this message belongs to. It is null unless a bound
    // space is shown and this is not the pushed message.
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
    // A swipe calls the same reply target with empty text. When replying is not allowed, reply is
    // null, so the swipe is null too and the row does not respond to swipes.
    val swipeReply: (() -> Unit)? = reply?.let { send -> { send("") } }
    // The state is keyed on the message id, so an open naming dialog does not carry over when this
    // slot starts showing another message.
    var naming by remember(addressed.id) { mutableStateOf(false) }
    val chiefRouting = addressed.chiefRouting
    // Only a discussion's own root, outside a reply thread, can be named.
    val canName = boundSpace != null && discussiveRoot != null &&
        discussiveRoot.equals(addressed.id, ignoreCase = true) && rows == null
    // The dialog is shown only while naming is set and the bound space and root still exist. Its
    // close callback clears naming.
    if (naming && boundSpace != null && discussiveRoot != null) {
        ChatNameRootDialog(chat, boundSpace, discussiveRoot) { naming = false }
    }
    // The copy runs as a coroutine on the chat's scope, not on this row's composition.
    val copyFull: () -> Unit = { scope.launch { thread.copyFull() } }
    // Only the user's own messages that carry a revision can be withdrawn.
    val delete: (() -> Unit)? = if (speaker is ChatSpeaker.Me && addressed.revision != null) {
        { thread.withdraw(addressed) }
    } else null
    // Every condition must hold: the message is not the pushed one, the chat is not paused, the
    // user id and both the thread and message ids are UUIDs, and the thread has not ended. For
    // example, a message whose id is not a UUID gets no reaction control at all.
    val react: ((String) -> Unit)? = if (
        !leads && !chat.paused && chat.me?.let { ChatApi.isUuid(it) } == true && !ended &&
        ChatApi.isUuid(thread.id) && ChatApi.isUuid(addressed.id)
    ) {
        { emoji -> thread.react(addressed, emoji) }
    } else null
    // This is the user's own reaction. It is the first reaction whose userId equals the lowercased
    // user id and has no agentId. For example, with reactions (me, agent A, X) and (me, no agent,
    // Y), the result is Y.
    val agentReaction = addressed.reactions
        .firstOrNull { reaction ->
            reaction.userId == chat.me?.lowercase() && reaction.agentId == null
        }
        ?.emoji
    val reactions = addressed.reactions
    // Forking is offered only on the user's own messages with a UUID id, in a thread that is not
    // shared and has an agent row.
    val diverge: (() -> Unit)? = if (
        speaker is ChatSpeaker.Me &&
        !thread.shared &&
        ChatApi.isUuid(addressed.id) &&
        chat.agentRowFor(thread.id) != null
    ) {
        { scope.launch { chat.forkConversationAt(thread, addressed) } }
    } else null
    // Inside a reply thread the mention goes into the thread composer, falling back to the main
    // composer when that is null. Outside a reply thread it always goes to the main composer.
    val mention = if (!leads && !ended) {
        mentionOf(thread, (if (rows != null) thread.threadComposer else null) ?: thread.composer, addressed, speaker, chat.me)
    } else null
    // A correction needs routing that allows it and must not be on the pushed message. It also
    // needs a recipient schema, or else no recipient URL known for this message.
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
    // The side pane opens only for a root that can be named and has at least one thread reply,
    // where a null count counts as zero. It also needs the space's people entry to say it is not
    // one-on-one. A missing entry gives null, which does not equal false, so there is no pane.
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
    // The details dialog is passed in as a composable that takes its own close callback, so
    // whoever shows it decides when it goes away.
    val details: @Composable (() -> Unit) -> Unit = { close ->
        ChatMessageDetailsDialog(chat, thread, addressed, speaker, close)
    }
    val language = chat.me?.lowercase()
    // The text counts as plain only when it is not blank and the message is neither a run entry
    // nor a run summary.
    val plainText = addressed.text.isNotBlank() && addressed.runEntry == null && addressed.runSummary == null
    val hoverReply: ((String) -> Unit)? = reply?.let { send -> { text: String -> send(text) } }
    // The arguments are positional, so their order must match the ChatMessageActions parameters
    // exactly.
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
    // When there is no audio this stays null and MessageRowContent gets no voice section. Keying
    // each card on the file id keeps each card's state with its file if the list changes.
    val voiceCards = voiceFiles.takeIf(List<ConversationMedia>::isNotEmpty)?.let { files ->
        @Composable {
            files.forEach { file ->
                key(file.id) { ChatHistoricalMedia(file, thread) }
            }
        }
    }
    // Only Chief and agent speakers get a header detail line.
    val detail = if (speaker is ChatSpeaker.Chief || speaker is ChatSpeaker.Agent) {
        ChatItems.headerDetail(addressed)
    } else null
    // A grouped message follows its speaker's previous one and shows no header of its own.
    val header = if (!message.grouped) {
        @Composable { ChatSpeakerHeader(speaker, addressed.at, detail, false) }
    } else null
    // This builds the spoken label for the row. A speaker name N with clock time C gives "N, C".
    // When the message has no time, the label is just the name.
    val age = listOfNotNull(
        speakerName(speaker),
        addressed.at?.let(ChatTimes::clock),
    ).joinToString(", ")
    // Something to show below the text: files, or historical media other than audio.
    val grounded = addressed.files.isNotEmpty() || addressed.historicalMedia.any { !it.isAudio }
    // The root row is tinted while its thread is open or while the composer is replying under it,
    // but only outside a reply thread.
    val replyingUnder = rows == null && discussiveRoot != null &&
        discussiveRoot.equals(addressed.id, ignoreCase = true) &&
        (thread.openThread == discussiveRoot || thread.composer.replyingUnder == discussiveRoot)
    // Inside a reply thread, quotes are looked up in the rows' map by lowercased id. Elsewhere
    // they come from quote().
    val quoted = if (rows != null) rows.quotes[addressed.id.lowercase()] else quote(thread, addressed)
    // Only the discussion root, shown outside a reply thread, is a lead row, and only lead rows
    // get a FocusRequester.
    val lead = rows == null && discussiveRoot != null && discussiveRoot.equals(addressed.id, ignoreCase = true)
    val rowFocus = if (lead) remember { FocusRequester() } else null
    val input = LocalInputModeManager.current
    // A focus request applies to this row only when it is the lead row and the requested root
    // matches the row's root, compared ignoring case.
    val targetRequest = thread.focusRoot?.takeIf { focus ->
        lead && focus.root.equals(discussiveRoot, ignoreCase = true)
    }
    // Each focus request on this root is taken once, a frame after it is asked for.
    LaunchedEffect(targetRequest?.count) {
        val request = targetRequest ?: return@LaunchedEffect
        // rootFocusTaken lives on the thread, not on the row. So a count that was already taken is
        // skipped when the effect runs again, for example after the row leaves the composition and
        // comes back.
        if (rowFocus == null || request.count == thread.rootFocusTaken) return@LaunchedEffect
        // The count is marked as taken before waiting for the frame, so a second run with the same
        // count during that wait also returns early.
        thread.rootFocusTaken = request.count
        if (request.byKey) input.keyboardMode()
        // Waiting one frame lets the focusRequester modifier attach before focus is requested.
        withFrameNanos { }
        try {
            rowFocus.requestFocus()
        } catch (e: IllegalStateException) {
            // The requester is not attached; the row stays unfocused.
        }
    }
    var rowFocused by remember(addressed.id) { mutableStateOf(false) }
    // The ring width and gap come from the design tokens, and each is passed to Drawing.pre with
    // an allowed range and a label.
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
            // Only a plain key-down of T or the right arrow on the focused row opens the thread.
            // Returning true then consumes the event. Any other key returns false and passes
            // through.
            val opens = rowFocused && event.type == KeyEventType.KeyDown && plain &&
                (event.key == Key.T || event.key == Key.DirectionRight)
            if (opens) thread.openThread(exact, true)
            opens
        }.onFocusChanged { rowFocused = it.isFocused }.focusable()
            .then(
                if (rowFocused) Modifier.drawBehind {
                    // The stroke is centred on the rectangle's edge, so the inset of half the
                    // width plus the gap leaves exactly the gap between the row and the ring's
                    // inner edge. For example, a 2dp ring with a 4dp gap gives an inset of 1 + 4 =
                    // 5dp. The rectangle then grows by 5dp on every side, with a corner radius of
                    // 4 + 5 = 9dp.
                    val width = ring.toPx()
                    val inset = width / 2 + gap.toPx()
                    val radius = 4.dp.toPx() + inset
                    drawRoundRect(focusColor, topLeft = Offset(-inset, -inset), size = Size(size.width + inset * 2, size.height + inset * 2), cornerRadius = CornerRadius(radius), style = Stroke(width = width))
                } else Modifier,
            )
    }
    // The focusRequester comes before the key and focus modifiers, because a requester has to sit
    // ahead of the focusable it moves focus to.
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
        // Replies are listed under the root only outside a reply thread, indented by
        // CHAT_WORDS_INSET.
        if (discussiveRoot != null && rows == null) {
            Box(Modifier.fillMaxWidth().padding(start = CHAT_WORDS_INSET)) {
                ChatRepliesUnder(chat, thread, addressed, person, map)
            }
        }
    }
}

/** Access words of a message, with the notice line and its clock time when there is one. */
@Composable
fun ChatMessageAccess(access: MessageAccess) {
  // The lock icon and the access words always show.
  val colors = Chief.colors
  Column(
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
  ) {
    Row(
          horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s1),
          verticalAlignment = Alignment.CenterVertically,
    ) {
      ChiefIconView(
        icon = ChiefIcon.LOCK,
        tint = colors.textSecondary,
        size = 12.dp,
      )
      ChiefText(
        text = access.words,
        style = ChiefType.small,
        color = colors.textSecondary,
      )
    }
    // The notice line appears only when notifiedWords is set. The words and the clock time are
    // joined by a space, for example "W C". Without a time, only the words show.
    access.notifiedWords?.let { words ->
      ChiefText(
        text = listOfNotNull(words, access.notifiedAt?.let(ChatTimes::clock)).joinToString(" "),
        style = ChiefType.small,
        color = colors.textMuted,
      )
    }
  }
}

/** Banner for a paused agent, explaining the pause, with its two actions. */
@Composable
fun ChatPausedAgentBanner(
  agent: DirectoryAgent,
  unpausing: Boolean,
  onUnpause: () -> Unit,
  onOpenProfile: () -> Unit,
) {
  val colors = Chief.colors
  // The work phrase depends on the waiting count: 3 gives " and runs 3 waiting requests", 1 gives
  // " and runs 1 waiting request", and 0 gives nothing.
  val work =
    if (agent.owedWork > 0) {
      " and runs " + agent.owedWork + " waiting " + if (agent.owedWork == 1) "request" else "requests"
    } else {
      ""
    }
  // The reasons are checked in order: a legacy pause that is ready, then a non-blank status
  // reason, then the general wording. For example, with 2 requests waiting and no other reason,
  // the text reads "Messages wait until you unpause it (2 waiting)."
  val why =
    when {
      agent.legacyPauseReady -> "Chief checked access. Unpausing turns ${agent.handle} back on$work."
      !agent.statusWhy.isNullOrBlank() -> "${agent.statusWhy} · Unpausing turns it back on$work."
      else -> "Messages wait until you unpause it" +
        (if (agent.owedWork > 0) " (${agent.owedWork} waiting)" else "") +
        "."
    }
  // Every branch above ends in non-empty text, so this postcondition holds. The message lambda is
  // remembered so a new one is not made on each recomposition.
  check(ContractKind.POSTCONDITION, why.isNotEmpty(), remember { { "Paused agent banner needs an explanation" } })
  val shape = RoundedCornerShape(Tokens.Radius.md)
  // The outer padding comes before the background and border, so it acts as a margin outside the
  // border. The inner padding then spaces the content inside it.
  Column(
        modifier =
          Modifier.fillMaxWidth()
            .padding(horizontal = Tokens.Space.s3, vertical = Tokens.Space.s1)
            .background(colors.surface, shape)
            .border(Tokens.Border.hairline, colors.line, shape)
            .padding(horizontal = Tokens.Space.s3, vertical = Tokens.Space.s2),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        horizontalAlignment = Alignment.Start,
  ) {
    Row(
          modifier = Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
          verticalAlignment = Alignment.CenterVertically,
    ) {
      ChiefIconView(
        icon = ChiefIcon.PAUSE,
        tint = colors.accent,
        size = Tokens.Size.iconSmall,
      )
      Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
      ) {
        ChiefText(
          text = "${agent.handle} is paused",
          style = ChiefType.uiStrong,
          color = colors.text,
        )
        ChiefText(
          text = why,
          style = ChiefType.small,
          color = colors.textSecondary,
        )
      }
    }
    Row(
          horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
          verticalAlignment = Alignment.CenterVertically,
    ) {
      // The button is disabled while an unpause is in progress, so it cannot be pressed again
      // during that time.
      ChiefButton(
        onUnpause,
        ButtonKind.PRIMARY,
        true,
        enabled = !unpausing,
      ) {
        ChiefText(
          text = "Unpause",
          style = ChiefType.uiStrong,
          color = Chief.colors.text,
        )
      }
      ChiefButton(
        onOpenProfile,
        ButtonKind.QUIET,
        true,
      ) {
        ChiefText(
          text = "Open profile",
          style = ChiefType.uiStrong,
          color = Chief.colors.text,
        )
      }
    }
  }
}

/**
 * A one-line notice that this chat is private to the user.
 */
@Composable
fun ChatPrivateNotice() {
    val colors = Chief.colors
    Row(
        modifier = Modifier.fillMaxWidth().semantics(true) { },
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ChiefIconView(ChiefIcon.LOCK, colors.textMuted, 12.dp)
        ChiefText("Your private chat with your Chief. Only you see it.", ChiefType.small.at(12f), colors.textMuted)
    }
}

/**
 * The named sessions' reply promise with its stop control: one line for each
 * session mentioned in the message, shown until the routed run has ended or an
 * agent reply to the message is in the thread. Any stop note for the message
 * follows the lines.
 */
@Composable
fun ChatSessionRuns(
    message: ThreadMessage,
    thread: ChatThread,
) {
    val colors = Chief.colors
    val scope = rememberCoroutineScope()
    // The id is lowercased so it can be compared with lowercased replyTo values.
    val asked = message.id.lowercase()
    // The line clears once the routed run has ended, or once an agent reply
    // to this message is in the thread.
    val routed = message.chiefRouting?.state in SESSION_ASK_ENDED ||
        thread.page?.messages.orEmpty().any { it.agent != null && it.replyTo?.lowercase() == asked }
    // Returning here comes before the lookup effect, so once the routed run has ended, no session
    // lookup is started.
    if (routed) return
    val space = thread.namedSessionSpace
    // The lookup runs again whenever the space, the discussion or the mentions change. It does
    // nothing while the thread has no named-session space.
    LaunchedEffect(space, thread.discussion, message.sessionMentions) {
        if (space != null) thread.lookUpSessions(message.sessionMentions, space)
    }
    Column(verticalArrangement = Arrangement.spacedBy(Space.S1), horizontalAlignment = Alignment.Start) {
        for (name in message.sessionMentions) {
            // A name missing from namedSessions shows as "The session", and no stop button is
            // offered for it because its owner then comes out null.
            val session = thread.namedSessions[name]
            FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.S2), verticalArrangement = Arrangement.Center) {
                ChiefText("${session?.displayName ?: "The session"} is working on it · its answer posts as a reply", ChiefType.small, colors.textSecondary)
                // The session carries no owner: the stop goes on behalf of whoever asked it (the
                // message's author), which the thread drops when that is me.
                val owner = message.authorId.takeIf { session != null }
                // Stopping is offered only for messages whose id is a UUID.
                if (owner != null && ChatApi.isUuid(message.id)) {
                    ChiefButton(
                        onClick = { scope.launch { stopSession(thread, message, owner) } },
                        kind = ButtonKind.SECONDARY,
                        compact = true,
                        enabled = message.id !in thread.stoppingSessions,
                    ) { ChiefText("Stop") }
                }
            }
        }
        // Any stop note is looked up by the message id exactly as it stands.
        thread.sessionStopNotes[message.id]?.let { ChiefText(it, ChiefType.small, colors.textSecondary) }
    }
}

/** The chat screen: the open conversation or the chat list, with the chat sheets drawn over it. */
@Composable
fun ChatPlace(chat: ChatModel) {
    val colors = Chief.colors
    // Agent facts are folded from the space's people together with the thread's own participants.
    val participants = chat.thread?.participants.orEmpty()
    val allParticipants = chat.spaces.people
    // The facts are computed again only when the space's people map or the thread's participant
    // list changes.
    val facts = remember(allParticipants, participants) { ChatFold.facts(allParticipants.values, participants) }
    CompositionLocalProvider(LocalAgentFacts provides facts) {
    Box(
        modifier = Modifier.fillMaxSize().background(colors.bg),
        contentAlignment = Alignment.TopStart,
    ) {
        if (chat.inConversation) {
            // The back handler is there only while a conversation is open, and it returns to the
            // list.
            BackHandler {
                chat.focus = ChatModel.Focus.LIST
            }
            ChatConversationView(chat) { chat.focus = ChatModel.Focus.LIST }
        } else {
            ChatListPage(chat)
        }
    }
    // These sheets are composed after the Box and inside the facts provider, so they draw over the
    // screen and can read the same agent facts.
    ChatPrivateWorkSheet(chat)
    chat.firstSession.sheet?.let { FirstSessionSheetView(chat, it) }
    SidebarSheets(chat)
    }
}

/**
 * How far, in pixels, the last item's bottom edge lies below the viewport's end. Zero when
 * nothing is visible, and a large sentinel distance while the last item is not visible yet.
 */
fun distanceFromBottom(state: LazyListState): Int {
    val layoutInfo = state.layoutInfo
    val lastVisible = layoutInfo.visibleItemsInfo.lastOrNull() ?: return 0
    // The last item is not laid out yet: report it as far away.
    if (lastVisible.index < layoutInfo.totalItemsCount - 1) return 1073741823
    // For example, a last item at offset 900 with size 300 and a viewport ending at 1000 gives
    // 200. If the item ends above the viewport's end, the result is clamped to 0.
    val distance = maxOf(0, lastVisible.offset + lastVisible.size - layoutInfo.viewportEndOffset)
    check(ContractKind.POSTCONDITION, distance >= 0) { "distance from bottom must not be negative" }
    return distance
}

/**
 * One open conversation, drawn over the whole screen: the header, the
 * people and settings panels, the thread itself, and the sheets that open
 * from the header. An open launcher-space discussion takes the whole
 * surface instead. When no thread is open, the screen shows the empty
 * state once the list has loaded, or a progress line until then.
 */
@Composable
fun ChatConversationView(chat: ChatModel, back: () -> Unit) {
    val colors = Chief.colors
    val thread = chat.thread
    // A launcher-space discussion replaces the DM thread surface.
    val sheetKey = thread?.id
    val openSpace = chat.spaces.open
    // This returns before any state is remembered, so the space view takes over the screen
    // completely.
    if (chat.showingSpace && openSpace != null) {
        SpaceChatView(chat, openSpace, back)
        return
    }
    // The open sheet and panel reset when the thread changes.
    var sheet by remember(sheetKey) { mutableStateOf<HeaderSheet?>(null) }
    var panel by remember(sheetKey) { mutableStateOf(ChatPanel.NONE) }
    // The Your Chief model is rebuilt whenever the thread or its shared flag changes, and it is
    // null for threads that are not shared.
    val yourChief = remember(sheetKey, thread?.shared) {
        if (thread?.shared == true) ChatYourChief(thread.id, chat.title(thread.id)) else null
    }
    val history = remember(sheetKey) { thread?.let { ChatHistory(it.id, it.shared) } }

    // Load "Your Chief" for a shared thread.
    LaunchedEffect(yourChief) { yourChief?.load(chat.api) }

    // Listening modes, scoped to this shared conversation.
    val listening = if (thread != null && thread.shared) {
        val titleRow = chat.title(thread.id)
        rememberChatListening(
            chat, thread.id, null, null, titleRow, null,
        ) { thread.readParticipants() }
    } else {
        null
    }

    // The thread's history loads the first time the Settings panel opens.
    LaunchedEffect(panel, history) {
        // Loading happens only from the Idle state, so reopening Settings does not start a load
        // that is already running or finished.
        if (panel == ChatPanel.SETTINGS && history?.state is ChatHistory.LoadState.Idle) history.load(chat.api)
    }

    // The "answers from" action exists only when a Your Chief model exists.
    val answersFrom: (() -> Unit)? = if (yourChief != null) { { sheet = HeaderSheet.YOUR_CHIEF } } else null
    CompositionLocalProvider(LocalChatListening provides listening, LocalAnswersFrom provides answersFrom) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.bg)
            .statusBarsPadding()
            .windowInsetsPadding(WindowInsets.ime.union(WindowInsets.navigationBars)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        val title = thread?.let { chat.title(it.id) } ?: "Conversations"
        val shareActive = thread?.shared == true
        val participants = thread?.participants ?: emptyList()
        // Only agents that are a participant's primary identity are counted.
        val agentCount = participants.sumOf { p -> p.agents.count { it.primaryIdentity } }
        val faces = participants.map { FacePerson(it.name, it.picture, it.you) }
        val agent = if (thread != null && !shareActive) chat.agentRowFor(thread.id) else null
        // One status line: an agent chat states its configured behavior;
        // a shared thread states that it ended, or who is here.
        val subtitle: String?
        if (agent != null) {
            // For example, a paused agent with handle H that is not two-way gives "H · Paused —
            // messages wait · Updates only".
            subtitle = agent.handle + (if (agent.paused) " · Paused — messages wait" else "") + (if (!agent.twoWay) " · Updates only" else "")
        } else if (thread != null && shareActive) {
            val row = chat.row(thread.id)
            subtitle = when {
                row?.ended == true -> "Ended · you keep your copy"
                participants.isNotEmpty() -> hereWords(participants.size, agentCount)
                else -> null
            }
        } else {
            subtitle = null
        }
        // The People panel replaces both the header and the thread. With no thread, the header
        // path is always taken, whatever panel is set.
        if (thread != null && panel == ChatPanel.PEOPLE) {
            ChatPanelScreen(chat, thread, { panel = ChatPanel.SETTINGS }) { panel = ChatPanel.NONE }
        } else if (thread == null || panel != ChatPanel.SETTINGS) {
            val placeNav = LocalOpenPlace.current
            ChatHeader(
                title = title,
                subtitle = subtitle,
                detail = null,
                status = connectionWords(thread),
                faces = if (shareActive) faces else emptyList(),
                back = back,
                onOpen = if (shareActive) {
                    { sheet = HeaderSheet.HERE }
                } else if (agent != null) {
                    { chat.onLink?.invoke("chief://agents/${agent.agentId}") }
                } else {
                    null
                },
                openLabel = if (agent != null && !shareActive) {
                    "$title. Agent settings"
                } else {
                    "Open the conversation: $title"
                },
                expanded = chatTyping(chat),
                // The header's controls: the agent's pause/resume and Info, find, and the menu
                // (HeaderMenu), which the controls draw themselves.
                actions = thread?.let {
                    { ChatConversationAgentControls(Chief.colors, it, chat, listening, agent, { panel = ChatPanel.PEOPLE }) { sheet = it } }
                },
                more = {},
            )

            when {
                // Keying on the thread id gives each thread a fresh thread view and its state.
                thread != null -> key(thread.id) { ChatThreadView(chat, thread) }
                // Until the conversation list has loaded, a progress line holds the screen.
                chat.listState is ChatModel.ListState.Loading || chat.listState is ChatModel.ListState.Idle -> {
                    // The effect is keyed on Unit, so it runs once each time this branch enters
                    // the composition.
                    LaunchedEffect(Unit) { placeholderOpening() }
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        ChatProgress("Opening your conversation…")
                    }
                }
                else -> {
                    val scope = chat.scope
                    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(Tokens.Space.s7)) {
                        EmptyState(
                            icon = Place.CONVERSATIONS.empty.icon,
                            title = Place.CONVERSATIONS.empty.title,
                            message = Place.CONVERSATIONS.empty.message,
                            action = EmptyAction(NewWords.title(NewWords.Id.CHIEF), ButtonKind.SECONDARY, ChiefIcon.PLUS, { scope.launch { chat.newChat() } }),
                        )
                    }
                }
            }
        } else {
            // The Settings panel gets the number of compactions, or 0 while the history or its
            // memory is not loaded.
            ChatPanelSettings(chat, thread, history?.memory?.compactions?.size ?: 0, { sheet = HeaderSheet.HISTORY }) { panel = ChatPanel.PEOPLE }
        }

        // The Here sheet is drawn inside the Column. The other sheets are drawn after it.
        if (thread != null && sheet == HeaderSheet.HERE) {
            ChatHereSheet(
                title,
                faces,
                participants.size,
                agentCount,
                listening,
                {
                    // Closing the Here sheet here and opening the People panel happen together in
                    // one step.
                    sheet = null
                    panel = ChatPanel.PEOPLE
                },
                {
                    // This switches the thread into find mode and closes the sheet.
                    thread.finding = true
                    sheet = null
                },
                { sheet = null },
            )
        }
    }

    if (thread != null) {
        when (sheet) {
            null, HeaderSheet.HERE -> {}
            HeaderSheet.MODES -> listening?.let { ChatListeningModeSheet(it) { sheet = null } }
            // The History and Your Chief sheets appear only when an API client is present.
            // Choosing a message in History opens the thread at that message.
            HeaderSheet.HISTORY -> history?.let { h -> chat.api?.let { api -> ChatHistorySheet(h, api, { message -> chat.open(thread.id, message) }) { sheet = null } } }
            HeaderSheet.YOUR_CHIEF -> yourChief?.let { y -> chat.api?.let { api -> ChatYourChiefSheet(y, api, chat.machines) { sheet = null } } }
            HeaderSheet.SHARE_MEMORY -> {
                // The share model is remembered per thread, so it holds the row as it was when the
                // sheet first opened.
                val share = remember(thread.id) { ChatShareMemory(chat.row(thread.id)) }
                ChatShareMemorySheet(share, chat.api) { sheet = null }
            }
            // The request-access sheet draws only for SHARED rows. For any other row nothing is
            // drawn, though the sheet value stays set.
            HeaderSheet.REQUEST_ACCESS -> chat.row(thread.id)
                ?.takeIf { row -> row.kind == ConversationKind.SHARED }
                ?.let { row ->
                    val request = remember(thread.id) { ChatRequestAccess(row) }
                    ChatRequestAccessSheet(request, chat.api) { sheet = null }
                }
        }
    }
    }
}

/**
 * Gives no quote when there is no reply target, or when the target is the thread's own discussion.
 * Otherwise it uses the thread's words for the target, then the outgoing label, then a generic
 * fallback.
 */
fun outgoingQuote(thread: ChatThread, outgoing: ChatOutgoing): String? {
    val id = outgoing.replyTo ?: return null
    if (id == thread.discussion) return null
    return thread.replyWords(id) ?: outgoing.replyLabel ?: "An earlier message"
}

/**
 * A preview label on the message comes before the thread's own lookup. Unlike outgoingQuote, a
 * reply to the discussion is still quoted.
 */
fun quote(thread: ChatThread, message: ThreadMessage): String? {
    val id = message.replyTo ?: return null
    val preview = message.replyPreview
    if (preview != null && preview.label != null) return preview.label
    return thread.replyWords(id) ?: "An earlier message"
}

fun openQuote(scope: CoroutineScope, thread: ChatThread, message: ThreadMessage): (() -> Unit)? {
    // A link back to the quoted message is offered only when the reply target is a UUID.
    val target = message.replyTo?.takeIf { ChatApi.isUuid(it) } ?: return null
    // Each call launches a new coroutine that runs the reveal for the target in the given scope.
    return { scope.launch(block = OpenQuoteReveal(thread, target)) }
}

/**
 * Card replies are refused in an ended thread, and also wherever the thread does not allow
 * replying to the card.
 */
fun cardReply(model: ChatModel, thread: ChatThread, card: Card): (() -> Unit)? {
    if (model.row(thread.id)?.ended == true) return null
    if (!thread.canReply(card)) return null
    // Replying hands the card to the thread's main composer.
    return { thread.composer.reply(card) }
}

/**
 * Shows the most specific details the message has: its communication, a directed
 * receipt with its detail, receipt info for the user's own messages, or plain details.
 */
@Composable
fun ChatMessageDetailsDialog(model: ChatModel, thread: ChatThread, message: ThreadMessage, speaker: ChatSpeaker, close: () -> Unit) { val communication = message.communication; val directedReceipt = message.directedId?.let { thread.directedReceipts[it] }; val delivery = directedReceipt?.detail; val info = if (communication == null && speaker is ChatSpeaker.Me) ThreadMessageReceiptInfo.forMessage(message, model.me) else null; if (communication != null) ChatCommunicationDialog(message, communication, thread, close) else if (directedReceipt != null && delivery != null) ChatDirectedReceiptDetail(directedReceipt, delivery, thread, close) else if (info != null) ChatReceiptInfoDialog(info, close) else ChatPlainDetailsDialog(speakerName(speaker), message.at, message.machine, close, when { speaker is ChatSpeaker.Me -> message.staffDelivery ?: ChatItems.ticks(message, thread.page, model.me, thread.directedReceipts).word else -> null }) }
