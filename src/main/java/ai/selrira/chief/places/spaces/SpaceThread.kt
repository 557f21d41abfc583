/*
 * Opens a space discussion's chat thread and lays it out under the space's header.
 * rememberSpaceThread reads the space's frame when its conversation id or discussions are not
 * loaded yet, asks the chat to mount the conversation and publishes the thread through a
 * SpaceThreadOpening. SpaceThreadBody shows a progress line until that thread exists. After that
 * it shows the bring-in card, any held answers and then the chat view. Each held-answer card hands
 * the choice back to SpacesModel.decideAnswer in the model's own scope.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.HeldAnswer
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.places.chat.ChatModel
import ai.selrira.chief.places.chat.ChatThread
import ai.selrira.chief.places.chat.ChatThreadView
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.places.chat.ChatProgress
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch

/** A space discussion's thread while it is being opened; null until the chat has mounted it. */
@Stable
class SpaceThreadOpening {
    /**
     * Held as Compose state, so setting it moves SpaceThreadBody from the progress line to the
     * thread.
     */
    var thread: ChatThread? by mutableStateOf(null)
}

/** Mounts the thread of [ref] in the chat, reading the space first when its conversation or discussions are unknown. */
@Composable
fun rememberSpaceThread(chat: ChatModel, spaces: SpacesModel, ref: SpaceDiscussionRef): SpaceThreadOpening {
    // Keyed on ref, so another discussion gets a fresh opening and never shows the previous
    // discussion's thread.
    val opening = remember(ref) { SpaceThreadOpening() }
    // Prefers the conversation id from the space's loaded discussions and falls back to its list
    // row; it is null when neither has one.
    val known = spaces.discussions[ref.space]?.conversationId ?: spaces.row(ref.space)?.conversationId
    LaunchedEffect(ref, known) {
        // Reads the frame when the conversation id is unknown or the discussions were never
        // loaded, even if the list row already gave an id.
        if (known == null || spaces.discussions[ref.space] == null) spaces.loadFrame(ref.space)
        // When the chat cannot mount the conversation, thread stays null and the body keeps
        // showing the progress line.
        val thread = chat.mountSpaceConversation(ref) ?: return@LaunchedEffect
        opening.thread = thread
        // Loads the first page only when the thread has none, so reopening a mounted thread does
        // not read it again.
        if (thread.page == null) thread.load()
    }
    return opening
}

/**
 * A space discussion below its header: the bring-in card while nobody has come, the answers
 * Chief holds for you to decide, then the conversation itself.
 */
@Composable
fun SpaceThreadBody(
    ref: SpaceDiscussionRef,
    chat: ChatModel,
    spaces: SpacesModel,
    opening: SpaceThreadOpening,
    addCap: () -> Unit,
) {
    val thread = opening.thread
    if (thread == null) {
        ChatProgress("Opening conversation…")
        return
    }
    // Held answers are read only once a thread exists, because the early return above skips this
    // effect until then.
    LaunchedEffect(ref.space) { spaces.loadHeldAnswers(ref.space) }
    Column(Modifier.fillMaxSize()) {
        spaceArrival(spaces, ref, thread)?.let { arrival ->
            Column(Modifier.padding(Tokens.Space.s4)) { SpaceBringInView(spaces, ref.space, arrival, addCap) }
        }
        // A space with no entry in heldAnswers shows no cards.
        spaces.heldAnswers[ref.space].orEmpty().forEach { HeldAnswerCard(spaces, ref.space, it) }
        ChatThreadView(chat, thread)
    }
}

/** One answer Chief drafted in the space and holds until you say what becomes of it. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun HeldAnswerCard(spaces: SpacesModel, space: String, held: HeldAnswer) {
    val colors = Chief.colors
    // Each choice sends the held text unchanged. The two flags map to the buttons: "Share once"
    // gives (true, false), "Answer from shared sources" gives (false, true), and "Keep private"
    // and "Discard" give (false, false).
    val decide: (Boolean, Boolean) -> Unit = { send, sharedOnly ->
        spaces.scope.launch { spaces.decideAnswer(space, held, send, held.text, sharedOnly) }
    }
    Column(
        Modifier.fillMaxWidth().padding(horizontal = Tokens.Space.s4, vertical = Tokens.Space.s2),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
    ) {
        ChiefText("${held.guest} asked: ${held.answering}", ChiefType.small, colors.textSecondary)
        ChiefText(held.text, ChiefType.body, colors.text)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
            // Answers under publication review get a three-way choice; other answers are only sent
            // or discarded.
            if (held.publicationReview) {
                // Every button is disabled while spaces.acting is true, so one card cannot start a
                // second decision meanwhile.
                ChiefButton({ decide(true, false) }, ButtonKind.PRIMARY, true, enabled = !spaces.acting) { ButtonText("Share once") }
                ChiefButton({ decide(false, true) }, ButtonKind.SECONDARY, true, enabled = !spaces.acting) { ButtonText("Answer from shared sources") }
                ChiefButton({ decide(false, false) }, ButtonKind.QUIET, true, enabled = !spaces.acting) { ButtonText("Keep private") }
            } else {
                ChiefButton({ decide(true, false) }, ButtonKind.PRIMARY, true, enabled = !spaces.acting) { ButtonText("Send as your Chief") }
                ChiefButton({ decide(false, false) }, ButtonKind.QUIET, true, enabled = !spaces.acting) { ButtonText("Discard") }
            }
        }
    }
}
