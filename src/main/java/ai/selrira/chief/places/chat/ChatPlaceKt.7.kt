package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.DirectoryAgent
import ai.selrira.chief.client.places.SharedWorkReply
import ai.selrira.chief.client.places.ThreadReference
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.drawBehind
import ai.selrira.chief.places.PeopleMap
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.FacePerson
import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

// Asks the thread to open.
internal fun requestThreadOpen(thread: ChatThread) {
    thread.requestOpen = true
}

// Starts a direct conversation with the agent in the model's scope.
internal fun startAgentChat(model: ChatModel, agent: DirectoryAgent) {
    model.scope.launch { model.openDirect(agent) }
}

// Opens the agent's page through the link handler.
internal fun openAgentPage(model: ChatModel, agent: DirectoryAgent) {
    model.onLink?.invoke("chief://agents/" + agent.agentId)
}

// Leaves the private work view and jumps to the message the shared reply points at.
internal fun openSharedReply(model: ChatModel, reply: SharedWorkReply) {
    model.closePrivateWork()
    model.openLink(reply.spaceId, reply.messageId, reply.discussionId)
}

internal fun clearThreadReference(state: MutableState<ThreadReference?>) {
    state.value = null
}

// Withdraws a pending request to open the thread.
internal fun cancelThreadOpen(thread: ChatThread) {
    thread.requestOpen = false
}

/**
 * Tints the background with the accent colour and fades it out over two seconds,
 * starting again whenever [key] changes.
 */
@Composable
fun Modifier.jumpTint(key: String): Modifier {
    val colors = Chief.colors
    // A new key gives a fresh Animatable at full strength, and LaunchedEffect(key) cancels the
    // previous fade, so each jump restarts the tint.
    val fade = remember(key) { Animatable(1f) }
    LaunchedEffect(key) {
        fade.animateTo(0f, tween(durationMillis = 2000, easing = LinearEasing))
    }
    return drawBehind {
        // Nothing is drawn once the fade reaches zero.
        if (fade.value > 0f) {
            // The fade scales the accent's own alpha: an accent alpha of 0.4 at fade 0.5 draws at
            // 0.2.
            drawRect(colors.accentSoft.copy(alpha = fade.value * colors.accentSoft.alpha))
        }
    }
}

// People jump targets for the list; the list counts as at rest when it cannot scroll either way.
internal fun jumpTargets(
    state: LazyListState,
    reading: ChatReading,
    me: String,
    person: FacePerson,
    map: PeopleMap,
    itemsState: State<List<ChatItem>>,
): PeopleJumpTargets {
    // A list whose content fits on screen is at rest. A longer list never is, even while idle.
    val atRest = !state.canScrollForward && !state.canScrollBackward
    return ChatPeopleJumps.targets(state.layoutInfo, itemsState.value, reading.highlighted, atRest, me, person, map)
}

/**
 * The load runs in the model's scope, so its lifetime follows the model, not the caller.
 */
internal fun loadEarlier(model: ChatModel, thread: ChatThread, from: String) {
    model.scope.launch { thread.loadEarlier(from) }
}

internal fun loadLater(model: ChatModel, thread: ChatThread, from: String) {
    model.scope.launch { thread.loadLater(from) }
}

/**
 * Ids of the messages whose rows, or folded runs, at least partly lie inside the viewport.
 */
fun visibleMessageIds(state: LazyListState, items: List<ChatItem>): Set<String> {
    val layout = state.layoutInfo
    // A row counts only if it overlaps the viewport by at least one pixel. With a viewport from 0
    // to 800, a row at offset -50 with size 60 counts, but one at -60 with size 60 does not. A
    // fold adds every id in its run.
    return items
        .filter { item ->
            (item is ChatItem.Message || item is ChatItem.Fold) &&
                layout.visibleItemsInfo.any { info ->
                    info.key == item.key &&
                        info.offset < layout.viewportEndOffset &&
                        info.offset + info.size > layout.viewportStartOffset
                }
        }
        .flatMap { item ->
            if (item is ChatItem.Fold) item.run.map { it.id } else listOf((item as ChatItem.Message).message.id)
        }
        .toSet()
}

// Reviews the jumped-to message and announces who wrote it and when.
internal fun jumpToPerson(reading: ChatReading, view: View, target: PeopleJumpTarget) {
    reading.review("m-" + target.message.id)
    view.announceForAccessibility(PeopleJumpWords.tag(target.name, target.time))
}
