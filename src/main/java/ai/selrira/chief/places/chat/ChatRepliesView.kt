package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ChatApi
import ai.selrira.chief.client.places.ThreadMessage
import ai.selrira.chief.client.places.ThreadReplier
import ai.selrira.chief.contract.Drawing
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.AlertDialog
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.TextButton
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.drawBehind
import ai.selrira.chief.guard.onGloballyPositioned
import ai.selrira.chief.guard.pointerInput
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.PeopleMap
import ai.selrira.chief.theme.AgentFace
import ai.selrira.chief.theme.AgentMark
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.FacePerson
import ai.selrira.chief.theme.PersonAvatar
import ai.selrira.chief.theme.Tokens

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Reads false wherever no provider sets it.
 */
val LocalThreadsBeside = compositionLocalOf { false }

// region The quiet line under a root

/**
 * Who replied — one to three small faces, overlapped. Each face is offset by
 * 70% of its size from the one before, and the row is exactly as wide as the
 * faces need.
 */
@Composable
private fun RepliersFaces(repliers: List<ThreadReplier>, me: PeopleMap?, meContact: FacePerson, meKey: String?) {
    // The caller keeps this by passing at most three and never an empty list.
    pre(repliers.size in 1..3) { "one to three repliers" }
    val face = Drawing.pre(RepliesDrawing.LINE_FACE, 16.dp..24.dp) { "a replier's face is small" }
    val offset = face * 0.7f
    // Each extra face adds the offset, and 6.dp is added on the right. With a 20.dp face the
    // offset is 14.dp, so three faces take 20 + 28 + 6 = 54.dp.
    Box(Modifier.width(face + offset * (repliers.size - 1) + 6.dp), Alignment.TopStart) {
        repliers.forEachIndexed { i, replier ->
            Box(Modifier.offset(x = offset * i), Alignment.TopStart) {
                ReplierFace(replier, me, meContact, meKey, face)
            }
        }
    }
}

/**
 * One replier's face on that line. Your own reply shows your own contact;
 * anyone else's shows their name and the picture the people map has for them.
 * An agent's reply shows the agent's mark.
 */
@Composable
private fun ReplierFace(replier: ThreadReplier, me: PeopleMap?, meContact: FacePerson, meKey: String?, face: Dp) {
    // Ids compare without case. With no key of your own, no replier counts as you.
    val meReplier = meKey != null && replier.userId.equals(meKey, ignoreCase = true)
    val contact = if (meReplier) meContact else FacePerson(replier.name, me?.picture(replier.userId))
    // A reply with an agent id always shows the agent's face, even under your own id. The mark's
    // first argument is true only for an agent named "Chief", in any case.
    if (replier.agentId != null) {
        AgentFace(
            AgentMark.of(replier.agentName.equals("Chief", ignoreCase = true), replier.agentId, replier.agentName),
            contact, face, Chief.colors.bg,
        )
    } else {
        PersonAvatar(contact.name, contact.picture, meReplier, face, address = contact.address)
    }
}

/**
 * Asks for a name for the discussion under a root and saves it in the
 * background once confirmed.
 */
@Composable
fun ChatNameRootDialog(chat: ChatModel, space: String, root: String, close: () -> Unit) {
    pre(ChatApi.isUuid(root)) { "a root, by its exact id" }
    // Keyed on root, so a different root starts with an empty name.
    var name by remember(root) { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = close,
        confirmButton = {
            TextButton(
                onClick = {
                    close()
                    val typed = name
                    chat.spaces.scope.launch { nameChatRoot(chat, space, root, typed) }
                },
                enabled = name.isNotBlank(),
            ) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = close) { Text("Cancel") } },
        title = { Text("Name this thread") },
        text = {
            ChiefField(
                value = name,
                onValueChange = { name = it.take(200) },
                label = "The discussion's name",
            )
        },
    )
}

// endregion

// region The reply chip over the composer

/**
 * You're replying under a root — named, and it says so. "Open thread" opens
 * the discussion; ✕ cancels the reply.
 */
@Composable
internal fun ReplyingUnderChip(chat: ChatModel, thread: ChatThread, root: String) {
    pre(ChatApi.isUuid(root) && thread.composer.replyingUnder == root) { "the root a quick reply goes under" }
    val colors = Chief.colors
    val accentRule = Drawing.pre(3.dp, 2.dp..4.dp) { "the chip's accent rule" }
    val close = Drawing.pre(Tokens.Size.target, 44.dp..56.dp) { "✕ is a tap target" }
    // The root message from the loaded page: whoever wrote it, and its first line.
    val rootMessage = thread.page?.messages?.firstOrNull { it.id.equals(root, ignoreCase = true) }
    val who = rootMessage?.let { ChatReplies.authorName(it, chat.me) } ?: "the message"

    val shape = RoundedCornerShape(8.dp)
    Row(
        Modifier.fillMaxWidth().clip(shape).background(colors.subtle)
            // The accent rule down the left edge.
            .drawBehind { drawRect(colors.accent, Offset.Zero, Size(accentRule.toPx(), size.height)) }
            .padding(start = accentRule + 10.dp),
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.S2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted column takes what's left, so the two buttons keep their size.
        Column(
            Modifier.weight(1f).padding(vertical = 6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            ChiefText(ChatRepliesWords.replying(who), ChiefType.uiStrong.at(13f), colors.accentText, maxLines = 1)
            rootMessage?.let {
                ChiefText(ChatReplies.firstLine(it), ChiefType.small.at(13f), colors.textMuted, maxLines = 1)
            }
        }
        // The way back to the discussion itself.
        Box(
            Modifier.heightIn(min = close)
                .clickable(role = Role.Button) { thread.openReplyingThread() }
                .padding(horizontal = Tokens.Space.S2),
            Alignment.Center,
        ) { ChiefText("Open thread", ChiefType.uiStrong.at(13f), colors.accentText, maxLines = 1) }
        // ✕ is a square of tap-target size.
        Box(
            Modifier.heightIn(min = close).width(close)
                .clickable(role = Role.Button) { thread.cancelReplyUnder() }
                .semantics { contentDescription = "Cancel reply" },
            Alignment.Center,
        ) {
            ChiefIconView(ChiefIcon.CLOSE, colors.textMuted, Tokens.Size.iconSmall)
        }
    }
}

// endregion

// region Swipe a reading message to reply

/**
 * Drag a message to the right to reply. The row follows the finger up to a
 * bounded reach, a reply arrow fades in behind it, and a haptic tick marks the
 * threshold. The reply fires once, when the drag ends past the threshold. A
 * drag that begins within the drawer's edge is left alone.
 */
@Composable
internal fun ChatSwipeToReply(onReply: (() -> Unit)?, content: @Composable () -> Unit) {
    // Without a reply action the content is shown as is, with no gesture at all.
    if (onReply == null) {
        content()
        return
    }
    val colors = Chief.colors
    val density = LocalDensity.current
    val haptic = LocalHapticFeedback.current
    val threshold = with(density) {
        Drawing.pre(RepliesDrawing.SWIPE, 48.dp..96.dp) { "a swipe's threshold" }.toPx()
    }
    val maxOffset = with(density) {
        // The reach is never below the threshold, so a drag can always get past it.
        Drawing.pre(RepliesDrawing.SWIPE_MOST, RepliesDrawing.SWIPE..128.dp) { "a swipe's reach" }.toPx()
    }
    // A drag that begins closer than this to the window's left edge belongs to the drawer.
    val edge = with(density) { RepliesDrawing.EDGE.toPx() }

    var offset by remember { mutableFloatStateOf(0f) }
    var originInWindow by remember { mutableFloatStateOf(0f) }
    // The latest reply action, read when the drag ends.
    val reply by rememberUpdatedState(onReply)

    Box(
        Modifier
            .fillMaxWidth()
            // Where this row sits in the window, to tell a drag from the drawer's edge.
            .onGloballyPositioned { originInWindow = it.positionInWindow().x }
            .pointerInput(Unit) {
                // Whether the drag began over the drawer's edge — read once, at the start.
                var overDrawer = false
                // Whether the drag is past the threshold.
                var ready = false
                detectHorizontalDragGestures(
                    onDragStart = {
                        overDrawer = originInWindow + it.x < edge
                        ready = false
                        offset = 0f
                    },
                    onDragEnd = {
                        if (ready && !overDrawer) reply()
                        offset = 0f
                        ready = false
                    },
                    onDragCancel = {
                        offset = 0f
                        ready = false
                    },
                ) { change, dragAmount ->
                    if (!overDrawer) {
                        // Clamp both ways: no negative pan, and a bounded reach.
                        val next = (offset + dragAmount).coerceIn(0f, maxOffset)
                        // The change is consumed only when the row actually moved. A leftward drag
                        // held at zero stays unconsumed for other handlers.
                        if (next > 0f) change.consume()
                        offset = next
                        val past = offset >= threshold
                        // The tick fires only on crossing from below the threshold to past it.
                        // Dropping back under resets ready, so crossing again ticks again.
                        if (past && !ready) {
                            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        }
                        ready = past
                    }
                }
            },
    ) {
        // The reply arrow fades in behind the row as it slides.
        if (offset > 0f) {
            Box(
                Modifier
                    .align(Alignment.CenterStart)
                    .padding(start = Tokens.Space.S2)
                    .graphicsLayer { alpha = (offset / threshold).coerceIn(0f, 1f) },
                Alignment.TopStart,
            ) {
                ChiefIconView(ChiefIcon.REPLY, colors.accentText, Tokens.Size.icon)
            }
        }
        // The offset is rounded to whole pixels for layout.
        Box(Modifier.offset { IntOffset(offset.roundToInt(), 0) }, Alignment.TopStart) { content() }
    }
}

// endregion

// region The line under a root's row, and the sent-in-thread note

/**
 * The quiet line under a root: how many replied, how recently, whether an
 * agent is still working, and the faces of who replied. Only the root's own
 * row carries it; tapping it opens the thread.
 */
@Composable
internal fun ChatRepliesUnder(
    chat: ChatModel,
    thread: ChatThread,
    root: ThreadMessage,
    me: FacePerson,
    people: PeopleMap?,
) {
    // Only the root's own row carries its replies. No root, no line.
    val rootId = thread.rootOf(root) ?: return
    // A reply row whose root is another message gets no line, and neither does a message with no
    // root.
    if (!rootId.equals(root.id, ignoreCase = true)) return
    // A missing reply count reads as zero.
    val boxed = root.threadReplyCount ?: 0
    // A reply just sent here counts until the loaded count catches up with it.
    val land = thread.repliedNow[rootId]?.takeIf { boxed < it.first + it.second }
    val count = if (land != null) land.first + land.second else boxed
    // Zero or fewer replies means no line.
    if (count <= 0) return
    val meKey = chat.me
    // While a just-sent reply is counting, your face goes first, with the id lowercased and "You"
    // if your name is blank. Your own human entry is dropped from the loaded list so you never
    // show twice. Entries with an agent id are kept even under your id.
    val repliers = if (land != null && meKey != null && ChatApi.isUuid(meKey)) {
        listOf(ThreadReplier(meKey.lowercase(), me.name.ifBlank { "You" })) +
            root.threadRepliers.filterNot { it.userId.equals(meKey, ignoreCase = true) && it.agentId == null }
    } else {
        root.threadRepliers
    }
    // An agent is working while a turn runs or work is live in the open replies.
    val working = thread.replies.block(rootId)?.page?.let { page ->
        page.turns.any { it.running } || page.work.any { it.live }
    } ?: false
    // A reply just sent here reads as "now" rather than as a timestamp.
    val recency = when {
        // With no last-reply time and nothing just sent, there is no recency.
        land != null -> "now"
        else -> root.threadLastReplyAt?.let { ChatTimes.clock(it) }
    }
    Box(Modifier.fillMaxWidth(), Alignment.CenterStart) {
        // The larger of the two unread counts wins; a missing local entry counts as 0.
        val unread = maxOf(root.threadUnread, thread.unseenReplies[rootId] ?: 0)
        val line = ChatRepliesWords.line(count, recency, unread, working)
        ChatRepliesLine(line, repliers, people, me, meKey) {
            thread.openThread(rootId)
        }
    }
}

/**
 * A reply sent in a thread from the room shows here as a quiet note:
 * "Sending in the thread…" until the server accepts it, then "Sent in the
 * thread · Open" for four seconds. A reply that was refused, is gone from the
 * outbox, settled unsent or was stopped clears the note at once.
 */
@Composable
internal fun ChatSentInThreadNote(thread: ChatThread) {
    val sent = thread.sentInThread ?: return
    val colors = Chief.colors
    val tall = Drawing.pre(Tokens.Size.target, 44.dp..56.dp) { "Open is a tap target" }
    // The outbox entry is matched by key; null means it's gone.
    val live = thread.outgoing.firstOrNull { it.key == sent.key }
    val accepted = sent.acceptedAt != null
    // Settling early applies only before the server accepts. A reply missing from the outbox,
    // refused, settled unsent or stopped clears the note.
    val settleNow = !accepted &&
        (live == null || live.state is ChatOutgoing.State.Refused || live.settledUnsent || live.stopRequested)
    // Leaving composition cancels this effect. If the note goes away within four seconds, the
    // delayed clear never runs.
    LaunchedEffect(sent, settleNow) {
        if (settleNow) {
            thread.clearSentInThread(sent)
        } else if (accepted) {
            delay(4_000)
            thread.clearSentInThread(sent)
        }
    }
    // The clear is already scheduled above; returning here keeps the note from drawing for the
    // frame before it clears.
    if (settleNow) return
    Row(
        Modifier.fillMaxWidth().heightIn(min = tall).padding(horizontal = Tokens.Space.S2)
            .semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.S1),
    ) {
        if (!accepted) {
            ChiefText("Sending in the thread…", ChiefType.small.at(13f), colors.textMuted, maxLines = 1)
        } else {
            ChiefIconView(ChiefIcon.CHECK, colors.textMuted, Tokens.Size.iconSmall)
            ChiefText("Sent in the thread ·", ChiefType.small.at(13f), colors.textMuted, maxLines = 1)
            Box(
                Modifier.heightIn(min = tall)
                    .clickable(role = Role.Button) { thread.openThread(sent.root) }
                    .padding(horizontal = Tokens.Space.S1),
                Alignment.Center,
            ) { ChiefText("Open", ChiefType.small.at(13f), colors.accentText, maxLines = 1) }
        }
    }
}

@Composable
private fun ChatRepliesLine(words: String, repliers: List<ThreadReplier>, me: PeopleMap?, meContact: FacePerson, meKey: String?, open: () -> Unit) {
    val colors = Chief.colors
    val tall = Drawing.pre(RepliesDrawing.LINE, 32.dp..48.dp) { "the quiet line is a tap target" }
    // Plain text, not a pill — but still a tap target.
    Row(
        Modifier
            .heightIn(min = tall)
            .clickable(onClickLabel = "Open thread", role = Role.Button) { open() }
            .semantics { contentDescription = words },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.S2),
    ) {
        // take(3) matches the one-to-three rule of RepliersFaces; with no repliers the faces are
        // left out.
        if (repliers.isNotEmpty()) RepliersFaces(repliers.take(3), me, meContact, meKey)
        ChiefText(words, ChiefType.small.at(13f), colors.accentText, maxLines = 1)
    }
}

/** A rounded surface-colored wash behind the row, reaching a little past its bounds. */
@Composable
internal fun Modifier.replyingTint(): Modifier {
    val surface = Chief.colors.surface
    val overhang = Drawing.pre(Tokens.Space.S2, 4.dp..12.dp) { "the tint reaches a little past the row" }
    val radius = Drawing.pre(12.dp, 8.dp..16.dp) { "the tint's corners" }
    // The wash is drawn outside the row's bounds on every side. With an 8.dp overhang it is 16.dp
    // wider and 16.dp taller than the row.
    return drawBehind {
        val bleed = overhang.toPx()
        drawRoundRect(
            color = surface,
            topLeft = Offset(-bleed, -bleed),
            size = Size(size.width + 2 * bleed, size.height + 2 * bleed),
            cornerRadius = CornerRadius(radius.toPx()),
        )
    }
}

// endregion
