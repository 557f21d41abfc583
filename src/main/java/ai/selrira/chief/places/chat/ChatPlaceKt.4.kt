package ai.selrira.chief.places.chat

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
            derivedStateOf { computeTargets(listState, reading, me, people, peopleMap, latestMessages) }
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
                JumpToLatest(model = model, thread = thread, compact = targets != null && panelWidth < 480.dp)
            }
        }
        if (targets != null) {
            val view = LocalView.current
            // first needs an older page (page.before); last needs newer messages beyond this page
            // (newerBeyond). Otherwise they stay null.
            val page = thread.page
            // Paging past either end only works from a real (uuid) message id.
            val first = page?.messages?.firstOrNull()?.id?.takeIf { page?.before != null && ChatApi.isUuid(it) }
            val last = page?.messages?.lastOrNull()?.id?.takeIf { thread.newerBeyond && ChatApi.isUuid(it) }
            ChatPeopleJumpPill(
                targets = targets,
                people = people,
                me = me,
                peopleMap = peopleMap,
                onFirst = first?.let { id -> remember(model, thread, id) { { jumpToFirst(model, thread, id) } } },
                onLast = last?.let { id -> remember(model, thread, id) { { jumpToLast(model, thread, id) } } },
                modifier = Modifier.widthIn(max = panelWidth * 0.42f),
                onJump = remember(reading, view) { { jumpToTarget(reading, view, it) } },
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
                    { askOwnerClick(scope, thread, message, option) }
                },
                kind = ButtonKind.SECONDARY,
                true,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Tokens.Space.S1)) {
                    ChiefIconView(ChiefIcon.LOCK, color = colors.text, size = 12.dp)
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
