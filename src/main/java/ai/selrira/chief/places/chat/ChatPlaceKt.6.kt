package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.FacePerson
import ai.selrira.chief.client.places.ChatApi
import ai.selrira.chief.client.places.ChatMention
import ai.selrira.chief.client.places.ConversationWork
import ai.selrira.chief.client.places.ThreadMessage
import ai.selrira.chief.client.places.ThreadTurn
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.ModalBottomSheet
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens.Space
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.Locale

internal fun openYourChief(state: MutableState<HeaderSheet>) {
    state.value = HeaderSheet.YOUR_CHIEF
}

/**
 * The action that answers a turn's continuation with the text of the
 * user message it replied to, or null in a shared conversation or when
 * the turn carries no continuation.
 */
internal fun continuation(thread: ChatThread, turn: ThreadTurn): (() -> Unit)? {
    if (thread.shared || turn.record.continuation == null) return null
    // The text is empty when the page is not loaded or the replied-to message is absent.
    val text = thread.page?.messages.orEmpty().firstOrNull { it.id == turn.userMessageId }?.text.orEmpty()
    return { thread.composer.prepareContinuation(turn, text) }
}

/**
 * Scroll the chat list the minimum distance that brings the message's
 * row into view. A row not among the visible items is scrolled to
 * directly. List positions are one past the item's index.
 */
internal suspend fun keepRowInView(list: LazyListState, items: List<ChatItem>, messageId: String) {
    pre(ChatApi.isUuid(messageId)) { "a message row is named by its id" }
    // Ids are matched without regard to case.
    val turn = items.indexOfFirst { it is ChatItem.Message && it.message.id.equals(messageId, ignoreCase = true) }
    if (turn < 0) return
    val info = list.layoutInfo
    // List position is the item index plus one.
    val row = info.visibleItemsInfo.firstOrNull { it.index == turn + 1 }
    if (row == null) { list.animateScrollToItem(turn + 1); return }
    // Top and bottom exclude content padding, so a row under the padding counts as out of view.
    val top = info.viewportStartOffset + info.beforeContentPadding
    val bottom = info.viewportEndOffset - info.afterContentPadding
    val below = (row.offset + row.size) - bottom
    when {
        // When the row sticks out below, scroll by whichever is smaller: the overflow, or its
        // distance from the top. A row taller than the viewport then stops with its top edge at
        // the top. With top 0 and bottom 600, a row at offset 100 of size 900 overflows by 400 but
        // scrolls only 100.
        below > 0 -> list.animateScrollBy(minOf(below, row.offset - top).toFloat())
        // A row cut off above is scrolled down by its negative offset until its top meets the
        // visible top.
        row.offset < top -> list.animateScrollBy((row.offset - top).toFloat())
    }
}

/**
 * The speaker's name and an action that adds an @mention of the
 * message's author to the composer, or null when there is no one to
 * mention. Only in shared conversations, and never for the user's own
 * turns or the Chief's.
 */
internal fun mentionOf(
    thread: ChatThread, composer: ChatThread.Composer, message: ThreadMessage,
    speaker: ChatSpeaker, chiefId: String?
): Pair<String, () -> Unit>? {
    if (!thread.shared) return null
    if (speaker is ChatSpeaker.Me || speaker is ChatSpeaker.Chief) return null
    // The author id is lowercased with the root locale so the comparison with chiefId does not
    // depend on the device language.
    val userId = message.authorId?.lowercase(Locale.ROOT) ?: return null
    val participant = thread.participants.firstOrNull { it.userId.equals(userId, true) }
    val agent = message.agent
    val choice = if (agent != null) {
        // A "Chief" agent posting under the Chief's own id is the Chief itself, so there is no one
        // to mention.
        if (agent.equals("Chief", ignoreCase = true) && userId == chiefId?.lowercase(Locale.ROOT)) return null
        // the agent may be named with or without its leading "@"
        val handle = "@" + agent.removePrefix("@")
        participant?.let { owner ->
            owner.agents
                ?.firstOrNull {
                    // An agent called "Chief" matches the owner's agent of kind "assistant", not
                    // an agent with that name.
                    if (agent.equals("Chief", ignoreCase = true)) it.kind == "assistant"
                    else (it.name == agent || it.name == handle
                          || it.handle == agent || it.handle == handle)
                }
                ?.takeIf { it.acceptsMessages }
                ?.let { ChatPeopleWords.choice(it, owner) }
        }
    } else {
        // With no matching participant, the author name is used only when it is not blank and the
        // author id is a UUID.
        participant?.let { ChatPeopleWords.choice(it) }
            ?: message.authorName?.takeIf { it.isNotBlank() && ChatApi.isUuid(userId) }
                ?.let { ChatMentionChoice(ChatMention.person(userId), it) }
    }
    return choice?.let { speakerName(speaker) to { composer.mention(it) } }
}

/** The sheet listing who is here, with the Chief's listening row and find. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ChatHereSheet(
    title: String,
    faces: List<FacePerson>,
    people: Int,
    agents: Int,
    listening: ChatListeningModel?,
    openPeople: () -> Unit,
    find: () -> Unit,
    dismiss: () -> Unit,
) {
    val colors = Chief.colors
    // Skipping the partial state makes the sheet open fully expanded.
    ModalBottomSheet(
        onDismissRequest = dismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = colors.surface,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Space.s4)
                .padding(bottom = Space.s6),
            verticalArrangement = Arrangement.spacedBy(Space.s1),
        ) {
            ChiefText(
                title,
                ChiefType.heading.at(22f),
                colors.text,
                Modifier
                    .padding(start = Space.s1)
                    .semantics { heading() },
                2,
            )
            ChatSheetSection("Here")
            ChatPeopleRow(faces, people, agents, openPeople)
            if (listening != null) ChatChiefRow(listening)
            ChatFindRow(find)
        }
    }
}

internal fun openHeaderMenu(state: MutableState<Boolean>) {
    state.value = true
}

internal fun SemanticsPropertyReceiver.describeHeaderMenu() {
    contentDescription = "More for this conversation"
}

internal fun closeHeaderMenu(state: MutableState<Boolean>) {
    state.value = false
}

/** Scroll the list to the row of the given work, when it has one. */
internal fun scrollToWork(
    scope: CoroutineScope, items: State<List<ChatItem>>, work: ConversationWork,
    list: LazyListState
) {
    val index = items.value
        .indexOfFirst { it.key == "w-${work.id}" }
    // Work with no row in the list leaves the scroll unchanged.
    if (index >= 0)
        scope.launch { list.animateScrollToItem(index) }
}

internal fun noItems(): List<ChatItem> = emptyList()

/** Stores the position in the window as x, y. */
internal fun recordPosition(position: FloatArray, coordinates: LayoutCoordinates) {
    // The array must hold at least two elements.
    val inWindow = coordinates.positionInWindow()
    position[0] = inWindow.x
    position[1] = inWindow.y
}

internal fun closeFind(thread: ChatThread) {
    thread.finding = false
}

internal fun recordWidth(density: Density, state: MutableState<Dp>, size: IntSize) {
    // The width arrives in pixels and is stored in Dp for this density.
    state.value = with(density) { size.width.toDp() }
}
