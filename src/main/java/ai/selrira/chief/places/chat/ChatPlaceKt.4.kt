package ai.selrira.chief.places.chat

import kotlinx.coroutines.launch
import ai.selrira.chief.client.places.ChatApi
import ai.selrira.chief.client.places.ThreadMessage
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.places.PeopleMap
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.FacePerson
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Reading controls for the chat list: the jump-to-latest button and the
 * people jump pill, laid out in one row.
 */
@Composable
fun ChatReadingControls(
    model: ChatModel,
    thread: ChatThread,
    listState: LazyListState,
    messages: List<ThreadMessage>,
    people: FacePerson,
    peopleMap: PeopleMap,
    wide: Boolean,
    panelWidth: Dp,
) {
    val reading = thread.reading
    // Messages are passed as a State rather than used as a remember key, so a new list does not
    // rebuild the derived state and computeTargets still gets the current list.
    val latestMessages = rememberUpdatedState(messages)
    val me = model.me
    // People targets exist only in the wide layout; narrow layouts always get null here.
    val targets = if (wide) {
        // Recreated only when one of these keys changes; otherwise derivedStateOf recomputes as
        // the states it reads change, and recomposes only when the result differs.
        val live by remember(listState, reading, me, people, peopleMap) {
            derivedStateOf { computeTargets(listState, latestMessages.value, me, people, peopleMap) }
        }
        // No pill when there is nothing above or below to jump to.
        live.takeIf { it.above != null || it.below != null }
    } else {
        null
    }

    // Nothing to show while following the latest messages with no people jumps.
    if (reading.following && targets == null) return
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = Tokens.Space.S4, vertical = Tokens.Space.S1),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.S2),
    ) {
        // The weighted box keeps its space even when empty, so the pill stays at the row's end.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
            // Compact when sharing a narrow row with the people jumps.
            if (!reading.following) {
                JumpToLatest(chat = model, thread = thread, shortLabel = targets != null && panelWidth < 480.dp)
            }
        }
        if (targets != null) {
            val scope = rememberCoroutineScope()
            // first needs an older page (page.before); last needs newer messages beyond this page
            // (newerBeyond). Otherwise they stay null.
            val page = thread.page
            // Paging past either end only works from a real (uuid) message id.
            val first = page?.messages?.firstOrNull()?.id?.takeIf { page?.before != null && ChatApi.isUuid(it) }
            val last = page?.messages?.lastOrNull()?.id?.takeIf { thread.newerBeyond && ChatApi.isUuid(it) }
            // Past either end of the page, the next person's message is looked for in the pages
            // beyond; a target on the page is brought into view.
            ChatPeopleJumpPill(
                targets = targets,
                self = people,
                selfName = me,
                map = peopleMap,
                earlier = first?.let { id -> { scope.launch { thread.jumpHuman(id, earlier = true) } } },
                later = last?.let { id -> { scope.launch { thread.jumpHuman(id, earlier = false) } } },
                modifier = Modifier.widthIn(max = panelWidth * 0.42f),
                land = { target -> reading.review("m-${target.message.id.lowercase()}") },
            )
        }
    }
}

/**
 * One secondary button per askOwner option, each with a lock icon, followed by the thread's note
 * for this message. An empty option list shows only the note.
 */
@Composable
fun ChatAskOwner(message: ThreadMessage, thread: ChatThread) {
    val colors = Chief.colors
    val scope = rememberCoroutineScope()
    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.S1), horizontalAlignment = Alignment.Start) {
        for (option in message.askOwner) {
            // Keyed on option so each button keeps its own stable click handler.
            ChiefButton(
                onClick = remember(scope, thread, message, option) {
                    { scope.launch { thread.askOwner(message.id, option) } }
                },
                kind = ButtonKind.SECONDARY,
                true,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Tokens.Space.S1)) {
                    ChiefIconView(ChiefIcon.LOCK, tint = colors.text, size = 12.dp)
                    ButtonText(option.words)
                }
            }
        }
        // Note left on the thread for this message after asking the owner.
        val note = thread.askOwnerNotes[message.id]
        if (note != null) {
            ChiefText(note, style = ChiefType.small, color = colors.textSecondary)
        }
    }
}

/**
 * The person turns before and after the first message row in view, found by the rows' keys
 * ("m-<id>"). Rows whose bottom edge is within 4px of the top count as gone.
 */
private fun computeTargets(
    listState: LazyListState,
    messages: List<ThreadMessage>,
    me: String?,
    self: FacePerson,
    map: PeopleMap?,
): PeopleJumpTargets {
    val layout = listState.layoutInfo
    val inView = layout.visibleItemsInfo
        .filter { it.offset + it.size > layout.viewportStartOffset + 4 }
        .mapNotNull { (it.key as? String)?.takeIf { key -> key.startsWith("m-") }?.removePrefix("m-") }
    val anchor = inView.firstNotNullOfOrNull { id ->
        messages.indexOfFirst { it.id.equals(id, ignoreCase = true) }.takeIf { it >= 0 }
    } ?: return PeopleJumpTargets(null, null)
    fun target(at: Int): PeopleJumpTarget {
        val message = messages[at]
        return PeopleJumpTarget(message, speakerName(ChatSpeaker.of(message, me, self, map)), message.at?.let { ChatTimes.clock(it) })
    }
    val before = (anchor - 1 downTo 0).firstOrNull { ChatPeopleJumps.isPerson(messages[it]) }
    val after = (anchor + 1 until messages.size).firstOrNull { ChatPeopleJumps.isPerson(messages[it]) }
    return PeopleJumpTargets(before?.let(::target), after?.let(::target))
}
