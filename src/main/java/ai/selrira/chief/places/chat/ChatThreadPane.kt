/*
 * Lays out a chat with one open reply thread, either beside the chat, over it, or instead of it on
 * narrow windows. ChatThreadsFrame measures the window, clamps the kept pane width, picks a
 * ThreadLayout, and places the chat column next to a resizable, touch-absorbing ThreadPaneSide or
 * a full-screen ChatThreadPane. ChatThreadPane stacks a header, the reply list and the reply
 * composer, and asks ChatThread to read replies when the root's reply count or latest reply
 * changes. ChatThreadBody merges server replies with outgoing ones not yet matched, chooses where
 * the list opens, and marks shown replies read. All lasting state lives in ChatModel and
 * ChatThread; these composables read it and call into them.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ChatApi
import ai.selrira.chief.client.places.ThreadMessage
import ai.selrira.chief.client.places.ThreadReference
import ai.selrira.chief.contract.Drawing
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.BackHandler
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.onFocusChanged
import ai.selrira.chief.guard.onKeyEvent
import ai.selrira.chief.guard.pointerInput
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.LocalPeople
import ai.selrira.chief.places.spaces.catchUpRef
import ai.selrira.chief.places.spaces.catchUpWords
import ai.selrira.chief.shell.LocalShellAccount
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.FacePerson
import ai.selrira.chief.theme.ManageMore
import ai.selrira.chief.theme.MenuAction
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.time.ZoneId
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The open thread, as a pane in its own right.
 */
@Composable
fun ChatThreadPane(
    chat: ChatModel,
    thread: ChatThread,
    root: String,
    layout: ThreadLayout,
    place: String,
    modifier: Modifier = Modifier,
) {
    // The pane draws only the thread that ChatThread has open, and its root must be a UUID.
    pre(ChatApi.isUuid(root) && thread.openThread == root) { "the open thread's root" }
    val colors = Chief.colors

    val replies = thread.replies.block(root)
    // Ids are compared ignoring case here and below, so a root given in either case still finds
    // its message in the main page.
    val parent = thread.page?.messages?.firstOrNull { it.id.equals(root, ignoreCase = true) }
    // Prefers the root row inside the loaded replies block, and falls back to the main page's copy
    // when the block is missing or lacks the root.
    val message = replies?.rows?.let { rows ->
        rows.firstOrNull { it.id.equals(root, ignoreCase = true) } ?: parent
    } ?: parent

    // Reads the replies on opening, and again when the root's reply count or
    // latest reply moves.
    val replyCount = parent?.threadReplyCount ?: 0
    // Any key change restarts the effect, so lifting the pause re-runs the check.
    LaunchedEffect(root, replyCount, parent?.threadLastReplyAt, chat.paused) {
        if (chat.paused) return@LaunchedEffect
        // The fingerprint joins count and latest reply time, for example "3|null" when the root
        // has three replies and no timestamp; the replies are read only when ask returns true for
        // it.
        if (thread.replies.ask(root, "${replyCount}|${parent?.threadLastReplyAt}")) {
            thread.readReplies(root)
        }
    }

    // With neither copy of the root available, the region title reads "a message".
    val title = message?.let { ChatReplies.firstLine(it) } ?: "a message"
    val region = ChatRepliesWords.region(title)
    // Reset per root, so focus held in one thread's composer does not carry over to the next
    // thread.
    var insideComposer by remember(root) { mutableStateOf(false) }

    // The pane is a titled region that Escape dismisses, unless a draft is
    // being written in its composer.
    val paneModifier = modifier
        .semantics { paneTitle = region }
        .onKeyEvent { event ->
            val dismiss = event.type == KeyEventType.KeyUp && event.key == Key.Escape &&
                (!insideComposer || thread.threadComposer?.draft.isNullOrBlank())
            // Acts on key-up only. With the composer focused and a non-blank draft, the handler
            // returns false, so the event is left for the composer.
            if (dismiss) thread.closeThread(true)
            dismiss
        }
    Column(modifier = paneModifier, verticalArrangement = Arrangement.Top) {
        ThreadPaneHeader(chat, thread, root, message, layout, place)
        Box(Modifier.fillMaxWidth().height(Tokens.Border.hairline).background(colors.line))
        // The body takes all height between the two hairlines, so the header and composer keep
        // their natural heights.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            ChatThreadBody(chat, thread, root, message, replyCount)
        }
        Box(Modifier.fillMaxWidth().height(Tokens.Border.hairline).background(colors.line))
        // hasFocus is true while any descendant has focus, so this flag covers every field inside
        // the composer.
        Column(
            modifier = Modifier.fillMaxWidth()
                .onFocusChanged { insideComposer = it.hasFocus }
                .padding(
                    Tokens.Space.s3, Tokens.Space.s2, Tokens.Space.s3, Tokens.Space.s2,
                ),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        ) {
            // Only the composer replying under this root shows here.
            thread.threadComposer?.takeIf { it.replyingUnder == root }?.let { state ->
                androidx.compose.runtime.key(state) {
                    // A missing chat row counts as not ended; the ended flag is passed straight to
                    // the composer.
                    val row = chat.row(thread.id)
                    ChatComposer(
                        chat,
                        thread,
                        state,
                        place,
                        place,
                        row?.ended == true,
                        "Reply…",
                        "Reply in thread",
                    )
                }
            }
        }
    }
}

/**
 * Wraps ChatThreadPane at a given width, with a hairline on its leading edge and a drag strip laid
 * over that edge. Horizontal drag deltas go to onResize as they happen, and onResized runs once
 * the drag stops. The pane casts a 12dp shadow only in the OVER layout, where it floats over the
 * chat. It is never used for the SCREEN layout.
 */
@Composable
private fun ThreadPaneSide(
    chat: ChatModel,
    thread: ChatThread,
    root: String,
    layout: ThreadLayout,
    place: String,
    width: Dp,
    onResize: (Float) -> Unit,
    onResized: () -> Unit,
    modifier: Modifier,
) {
    pre(layout != ThreadLayout.SCREEN) { "a pane, not the thread's own screen" }
    val colors = Chief.colors
    val shadow: Dp =
        Drawing.pre(if (layout == ThreadLayout.OVER) 12.dp else 0.dp, 0.dp..24.dp) { "a pane's shadow" }
    val handleSize: Dp =
        Drawing.pre(ThreadPaneSizes.HANDLE, 8.dp..24.dp) { "the edge a drag resizes the pane by" }
    // Deltas are in pixels. The frame subtracts them from the width, so dragging toward the
    // leading edge widens the pane.
    val dragState = rememberDraggableState { delta -> onResize(delta) }
    // A touch on the pane must not fall through to the chat behind it.
    val paneBase = modifier
        .width(width)
        .fillMaxHeight()
        .shadow(shadow)
        .background(colors.bg)
    // Applied last, so the touch-absorbing layer covers the pane's full sized and painted area.
    val pane = holdsTouches(paneBase)
    Box(pane) {
        Row(Modifier.fillMaxSize()) {
            Box(Modifier.width(Tokens.Border.hairline).fillMaxHeight().background(colors.line))
            // The handle Box is declared after this Row, so it is drawn above the pane's own
            // content along the leading edge.
            ChatThreadPane(
                chat, thread, root, layout, place,
                Modifier.weight(1f).fillMaxHeight(),
            )
        }
        // The drag handle: a strip along the pane's leading edge, the pane's
        // full height.
        Box(
            Modifier.align(Alignment.CenterStart)
                .width(handleSize)
                .fillMaxHeight()
                .draggable(
                    state = dragState,
                    orientation = Orientation.Horizontal,
                    onDragStopped = { onResized() },
                ),
        )
    }
}

/**
 * Builds the thread header: a back button on SCREEN or a close button otherwise, a focusable
 * heading, and a "More" menu of thread actions. A nonzero change in threadTitleFocus moves focus
 * to the heading, and a menu item can open the naming dialog for the root.
 */
@Composable
private fun ThreadPaneHeader(
    chat: ChatModel,
    thread: ChatThread,
    root: String,
    message: ThreadMessage?,
    layout: ThreadLayout,
    place: String,
) {
    val colors = Chief.colors
    val target: Dp = Drawing.pre(Tokens.Size.target, 44.dp..56.dp) { "the header's controls are tap targets" }
    val focus = remember { FocusRequester() }
    LaunchedEffect(thread.threadTitleFocus) {
        if (thread.threadTitleFocus != 0L) {
            // Waits one frame so the focusRequester modifier is attached before focus is
            // requested.
            withFrameNanos { }
            try {
                focus.requestFocus()
            } catch (e: IllegalStateException) {
                // The requester is not attached; there is nothing to focus.
            }
        }
    }
    // Keyed on root, so an open naming dialog closes when another thread opens.
    var named by remember(root) { mutableStateOf(false) }

    val spaceId = thread.boundSpace
    if (named && spaceId != null) {
        ChatNameRootDialog(chat, spaceId, root) { named = false }
    }

    val context = LocalContext.current
    val replies = thread.replies.block(root)
    // Counts the thread as having replies if the root reports any, or if a loaded row other than
    // the root exists. For example, a count of 0 with one loaded reply row still gives true.
    val hasReplies = (message?.threadReplyCount ?: 0) > 0 ||
        replies?.rows?.any { !it.id.equals(root, ignoreCase = true) } == true
    val ref = catchUpRef(chat, thread, root)
    val catchUpLabel = ref?.let { catchUpWords(chat, it) } ?: "Summarize thread privately"
    val items = listOf(
        MenuAction("Copy link", enabled = message != null) {
            if (message != null) {
                ChatClipboard.copy(context, link(thread, message))
            }
        },
        MenuAction(catchUpLabel, enabled = hasReplies && ref != null && chat.catchingUp == null) {
            // Enabled only with replies, a catch-up reference, and no catch-up already running on
            // the model.
            if (ref != null) chat.catchUpPrivately(ref)
        },
        MenuAction("Name as a discussion", enabled = spaceId != null && replies?.page != null) {
            // Offered only when the thread is bound to a space and a replies page has loaded.
            named = true
        },
        MenuAction("Mark unread") { chat.scope.launch { thread.markUnread() } },
        MenuAction("Refresh conversation") { chat.scope.launch { thread.refresh(root) } },
    )

    // The title is a heading; the pane region carries the pane title.
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp)
            .padding(
                if (layout == ThreadLayout.SCREEN) 4.dp else Tokens.Space.s4, 0.dp, 4.dp, 0.dp,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // On SCREEN the back control leads the row; in the pane layouts a close control ends it
        // instead.
        if (layout == ThreadLayout.SCREEN) {
            Box(
                Modifier.size(target)
                    .clickable(
                        onClick = { thread.closeThread() },
                        role = Role.Button,
                    )
                    .semantics { contentDescription = "Back to Main" },
                contentAlignment = Alignment.Center,
            ) { ChiefIconView(ChiefIcon.BACK, colors.text) }
        }
        // The title takes the remaining width, and it is focusable so the focus request above has
        // a target. Merged semantics read both texts as one heading.
        val titleModifier = Modifier.weight(1f)
            .focusRequester(focus)
            .focusable()
            .semantics(mergeDescendants = true) { heading() }
        if (layout == ThreadLayout.SCREEN) {
            Column(
                modifier = titleModifier.padding(horizontal = 4.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                ChiefText("Thread", type = ChiefType.heading.at(19f), color = colors.text, maxLines = 1)
                ChiefText(place, type = ChiefType.small.at(12.5f), color = colors.textSecondary, maxLines = 1)
            }
        } else {
            Row(
                modifier = titleModifier,
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            ) {
                ChiefText("Thread", type = ChiefType.uiStrong.at(15f), color = colors.text, maxLines = 1)
                ChiefText(
                    place, type = ChiefType.small.at(13f), color = colors.textSecondary,
                    maxLines = 1, modifier = Modifier.weight(1f),
                )
            }
        }
        ManageMore(items, "More")
        if (layout != ThreadLayout.SCREEN) {
            Box(
                Modifier.size(target)
                    .clickable(
                        onClick = { thread.closeThread() },
                        role = Role.Button,
                    )
                    .semantics { contentDescription = "Close thread" },
                contentAlignment = Alignment.Center,
            ) { ChiefIconView(ChiefIcon.CLOSE, colors.textSecondary, Tokens.Size.iconSmall) }
        }
    }
}

/**
 * Shows the replies under one root. It flattens the loaded page into rows, adds outgoing replies
 * that no server row has matched yet, builds the list items, and hands them to ChatThreadBodyList.
 * Its effects re-read replies when sends land or the network returns, mark shown rows read, clear
 * the marked reply, and pick the scroll position on load and after a new send.
 */
@Composable
private fun ChatThreadBody(
    chat: ChatModel,
    thread: ChatThread,
    root: String,
    message: ThreadMessage?,
    replyCount: Int,
) {
    val colors = Chief.colors
    val face = LocalShellAccount.current?.person?.face ?: FacePerson("You", null, true)
    val people = LocalPeople.current

    val replies = thread.replies.block(root)
    val page = replies?.page
    // Recomputed only when the root or the page object changes.
    val rows = remember(root, page) { ChatReplies.flatten(root, page?.messages ?: emptyList()) }

    // Outgoing replies under this root that no server row has taken over yet.
    val anchored = thread.outgoing.filter { outgoing ->
        thread.replyRootOf(outgoing) == root &&
            rows.none { row ->
                row.message.clientKey != null &&
                    (row.message.clientKey == outgoing.key || row.message.clientKey == outgoing.canonicalKey) ||
                    (outgoing.messageSeq != null && row.message.seq?.toLong() == outgoing.messageSeq)
            }
    }
    // Counts matched-pending sends already in the Sent state. Each rise above zero re-reads the
    // replies so server rows can take their place.
    val landed = anchored.count { it.state is ChatOutgoing.State.Sent }
    LaunchedEffect(root, landed) { if (landed > 0) thread.readReplies(root) }

    val towardOnline = chat.historyNetworkAvailable
    // Coming back online while the shown replies came from offline data triggers a fresh read.
    LaunchedEffect(root, towardOnline) {
        if (towardOnline && replies?.offline == true) thread.readReplies(root)
    }

    // Keyed on page != null rather than page, so the unread anchor is fixed when the first page
    // arrives and later pages do not move it.
    val unread = remember(root, page != null) { ChatReplies.firstUnread(rows, replies?.unread ?: 0) }
    val threadRows = remember(page, root, rows) {
        // Maps each quoting row's lowercased id to its quote, for the row renderer.
        val replyContext = rows.mapNotNull { row -> row.quote?.let { row.message.id.lowercase() to it } }.toMap()
        ChatThreadRows(root, page, replyContext)
    }
    val me = chat.me
    val day = message?.at?.atZone(ZoneId.systemDefault())?.toLocalDate()
    val items = remember(page, rows, anchored, me, unread, day) {
        // The page carries the flattened rows in place of its own messages.
        val threadPage = page?.copy(messages = rows.map { it.message })
        // The unread anchor passes to ChatItems.build so it can place the list's unread position.
        val built = ChatItems.build(threadPage, anchored, emptyList(), null, me = me, anchor = unread)
        // The thread sits under the parent's day already: a leading divider
        // for that day is dropped.
        val divider = built.firstOrNull()
        // For a parent message on local day D, a first item keyed "d-D" is dropped; a divider for
        // any other day stays.
        if (divider?.key == "d-$day") built.drop(1)
        else built
    }

    // Marks the shown replies read.
    val rowIds = rows.map { it.message.id }
    // Re-runs whenever the set of shown row ids changes, so newly loaded replies are marked read
    // too.
    LaunchedEffect(root, rowIds) {
        if (rowIds.isNotEmpty()) thread.markRepliesRead(rowIds)
    }
    val marked = replies?.marked
    LaunchedEffect(root, marked, page != null) {
        if (marked != null && page != null) {
            // The mark stays for 2.5 seconds after the page is present, then unmark clears it. A
            // new mark or root restarts the wait.
            delay(2500)
            thread.replies.unmark(root)
        }
    }

    val listState = rememberLazyListState()
    val offline = replies?.offline == true
    val failure = replies?.failure
    // status is 0 only for an online page with no failure, otherwise 1. before is the count of
    // list entries ahead of items: 2 normally, 3 when a status row shows. Item 0 is therefore at
    // list index 2 or 3.
    val status = if (page != null && !offline && failure == null) 0 else 1
    val before = status + 2
    LaunchedEffect(root, page != null) {
        if (page == null) return@LaunchedEffect
        // Opens at the marked reply, or else at the end.
        val idx = marked?.let { mark ->
            items.indexOfFirst {
                it is ChatItem.Message && it.message.id.equals(mark, ignoreCase = true)
            }.takeIf { it >= 0 }
        }
        // With no mark, or a mark not found, the list scrolls to items.size + before, which is
        // just past the last item.
        listState.scrollToItem((idx ?: items.size) + before)
    }

    // Lands once on the row of the latest queued reply.
    val threadComposer = thread.threadComposer
    val lastQueuedSendKey = threadComposer?.lastQueuedSendKey
    // Starts at the key already queued when the composer appears, so an earlier send is not
    // scrolled to on opening.
    var revealedSend by remember(threadComposer) { mutableStateOf(lastQueuedSendKey) }
    // A row matches the latest send by its client key, by the send's canonical key, or by its
    // message sequence number. It yields -1 when nothing matches or the send was already revealed.
    val sentRow = if (lastQueuedSendKey != null && lastQueuedSendKey != revealedSend) {
        val sent = thread.outgoing.firstOrNull { it.key == lastQueuedSendKey }
        items.indexOfFirst { item ->
            when (item) {
                is ChatItem.Outgoing -> item.item.key == lastQueuedSendKey
                is ChatItem.Message -> item.message.clientKey == lastQueuedSendKey ||
                    sent?.canonicalKey?.let { item.message.clientKey == it } == true ||
                    sent?.messageSeq?.let { seq -> item.message.seq?.let { it.toLong() == seq } } == true
                else -> false
            }
        }
    } else {
        -1
    }
    // sentRow >= 0 is a key, so the effect fires again when the matching row first appears in
    // items.
    LaunchedEffect(threadComposer, lastQueuedSendKey, sentRow >= 0) {
        if (sentRow >= 0) {
            revealedSend = lastQueuedSendKey
            listState.scrollToItem(sentRow + before)
        }
    }

    // The original of a quoted reference, shown in a sheet.
    val peeked = remember { mutableStateOf<ThreadReference?>(null) }
    // One selection per root.
    val selection = remember(root) { ChatSelection() }
    CompositionLocalProvider(LocalChatSelection provides selection) {
        // The shown count is loaded rows plus pending sends once a page exists, and the root's
        // reported reply count before that.
        ChatThreadBodyList(
            listState = listState,
            message = message,
            model = chat,
            thread = thread,
            me = face,
            people = people,
            rows = threadRows,
            count = if (page != null) rows.size + anchored.size else replyCount,
            status = status != 0,
            failure = failure,
            offline = offline,
            colors = colors,
            root = root,
            items = items,
            marked = marked,
            peeked = peeked,
        )
    }

    // Closing the sheet clears peeked, which removes the sheet.
    peeked.value?.let { reference ->
        ChatOriginalSheet(reference, chat) {
            peeked.value = null
        }
    }
}

/**
 * Lays out the chat and its open thread for the window's width.
 */
@Composable
fun ChatThreadsFrame(
    chat: ChatModel,
    thread: ChatThread?,
    place: String,
    header: @Composable () -> Unit,
    main: @Composable () -> Unit,
) {
    // Decides from the window width how the chat and the open thread share the screen: the thread
    // alone on SCREEN, floating over the chat on OVER, or a side-by-side row otherwise. It also
    // keeps the pane width across drags and sessions through ThreadPaneWidth.
    val colors = Chief.colors
    val context = LocalContext.current
    val density = LocalDensity.current
    // The pane width last kept.
    var remembered by remember { mutableStateOf(ThreadPaneWidth.read(context)) }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        val window = maxWidth
        // The kept width is clamped against the current window on every measure, so a narrower
        // window shrinks the pane without changing the stored value.
        val width = ThreadPaneSizes.clamp(remembered, window)
        val layout = ThreadPaneSizes.layout(window, width)
        val root = thread?.openThread
        // On SCREEN an open thread replaces the whole frame, header and chat included.
        val onScreen = root != null && layout == ThreadLayout.SCREEN
        // For example, at width 360dp and density 2, a drag delta of -40px becomes -20dp, giving
        // 380dp before clamping.
        val onResize: (Float) -> Unit = remember(width, density, window) {
            { delta -> remembered = ThreadPaneSizes.clamp(width - with(density) { delta.toDp() }, window) }
        }
        // Writes the width only when a drag ends, not on each delta.
        val onResized: () -> Unit = remember(context) {
            { ThreadPaneWidth.keep(context, remembered) }
        }
        val atWidth = window >= ThreadPaneSizes.SCREEN_BELOW
        // Tells the thread whether panes fit beside the chat, again when the thread or the open
        // root changes.
        LaunchedEffect(atWidth, thread, root) {
            thread?.markBeside(atWidth)
        }
        CompositionLocalProvider(
            LocalThreadsBeside provides atWidth,
        ) {
            // The chat composables run in both the OVER branch and the side-by-side branch, so
            // only SCREEN removes the chat from composition.
            if (onScreen && thread != null && root != null) {
                ChatThreadPane(chat, thread, root, layout, place, Modifier.fillMaxSize().background(colors.bg))
            } else if (layout == ThreadLayout.OVER) {
                Box(Modifier.fillMaxSize()) {
                    Column(Modifier.fillMaxSize()) {
                        header()
                        main()
                    }
                    if (thread != null && root != null) {
                        ThreadPaneSide(
                            chat, thread, root, layout, place, width, onResize, onResized,
                            Modifier.align(Alignment.TopEnd),
                        )
                    }
                }
            } else {
                Row(Modifier.fillMaxSize()) {
                    Column(Modifier.weight(1f).fillMaxHeight()) {
                        header()
                        main()
                    }
                    if (thread != null && root != null) {
                        ThreadPaneSide(chat, thread, root, layout, place, width, onResize, onResized, Modifier)
                    }
                }
            }
        }

        // Registered only while a thread is open, so Back closes the thread before reaching any
        // outer handler.
        if (root != null) {
            BackHandler {
                thread?.closeThread()
            }
        }
    }
}

/**
 * A divider labelled with a reply count.
 */
@Composable
fun RepliesDivider(count: Int) {
    // A divider is shown only for a root with at least one reply.
    pre(count >= 1) { "a root with replies" }
    val colors = Chief.colors
    Row(
        // The whole divider is one semantics node.
        modifier = Modifier.fillMaxWidth()
            .padding(top = GROUP_GAP)
            .semantics(mergeDescendants = true) {},
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
    ) {
        // The label comes from ChatRepliesWords.replies with the count, and the hairline takes the
        // rest of the row.
        ChiefText(
            ChatRepliesWords.replies(count),
            type = ChiefType.small.at(12.5f), color = colors.textMuted,
            maxLines = 1,
        )
        Box(Modifier.weight(1f).height(Tokens.Border.hairline).background(colors.line))
    }
}

// Takes every touch on the pane, so none falls through to what lies behind it.
private fun holdsTouches(modifier: Modifier): Modifier =
    modifier.pointerInput(Unit) {
        // The loop runs until the pointerInput coroutine is cancelled when the modifier leaves.
        // Every change, whether press, move or release, is consumed.
        awaitPointerEventScope {
            while (true) {
                awaitPointerEvent().changes.forEach { it.consume() }
            }
        }
    }
