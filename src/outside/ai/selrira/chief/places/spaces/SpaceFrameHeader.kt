package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceBringIn
import ai.selrira.chief.client.places.SpacePeople
import ai.selrira.chief.places.chat.ChatHeader
import ai.selrira.chief.places.chat.ChatModel
import ai.selrira.chief.places.chat.ChatThread
import ai.selrira.chief.places.chat.HeaderPeople
import ai.selrira.chief.places.chat.chatAttention
import ai.selrira.chief.places.chat.chatCompact
import ai.selrira.chief.places.chat.chatTyping
import ai.selrira.chief.places.chat.connectionWords
import ai.selrira.chief.places.chat.hereWords
import ai.selrira.chief.shell.localOpenPlace

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** The Space frame's header: the Space's name and place, who is here or
 *  who is being brought in, the open thread's attention and connection,
 *  and a back label that says where back goes. */
@Composable
internal fun SpaceFrameHeader(
    spaces: SpacesModel,
    chat: ChatModel,
    ref: SpaceDiscussionRef,
    here: SpacePeople?,
    place: String,
    name: String,
    pageState: MutableState<SpacePage?>,
    arrival: SpaceBringIn?,
    inProgressState: MutableState<Boolean>,
    choosingAsState: MutableState<Boolean>,
    sheetState: MutableState<SpaceSheet?>,
    board: SpaceFrameBoard?,
    thread: ChatThread?,
    back: () -> Unit,
    openPeople: () -> Unit,
    seeAll: () -> Unit,
    hosted: String?,
) {
    // A board takes precedence: Memory counts only while no board is open.
    val memoryPlace = board == null && pageState.value == SpacePage.MEMORY
    // "Writing…" shows only in the conversation, not on a board or in Memory.
    val typing = board == null && !memoryPlace && chatTyping(chat)
    val openPlace = localOpenPlace.current
    // Attention from the open thread, the Space and its filing, sorted.
    // Empty on a board or in Memory.
    val attention = if (board == null && !memoryPlace && thread != null)
        (chatAttention(chat, thread, openPlace) +
            spaceAttention(spaces, ref) + filingAttention(spaces.filing, thread.id))
            .sortedBy(::spaceToken)
    else emptyList()
    // Pending attention folds the bar while typing, or on a compact
    // screen in a one-on-one chat.
    val oneOnOne = here?.oneOnOne == true
    val collapse = attention.isNotEmpty() && (typing || (chatCompact() && oneOnOne))
    // An arrival replaces the place line; Memory ignores the arrival.
    val shownPlace = if (arrival != null && !memoryPlace) null else place
    // With Memory open the arrival is dropped, so members and faces come from who is here.
    val arrivingHere = if (memoryPlace) null else arrival
    // Arrival words win over head counts; null when there is neither an arrival nor anyone here.
    val members = arrivingHere?.let(::arrivalWords)
        ?: here?.let { hereWords(it.people.size, it.primaryAgentCount) }
    // Null on a board or in Memory; otherwise connectionWords gets the thread even when it is
    // null.
    val connection = if (board == null && !memoryPlace) connectionWords(thread) else null
    // Faces of who is here, unless an arrival is showing.
    val bring = when {
        arrivingHere == null -> here?.people
            ?.map { it.face } ?: emptyList()
        else -> emptyList()
    }
    // Label for the identity tap, which opens the Space sheet.
    val openSpace = "Open the space: $name, $place"
    val people = here
    // The body is left out only in a one-on-one chat with nothing hosted; with no here at all it
    // still shows. Back goes to conversations from a board or Main, otherwise to Main.
    ChatHeader(
        name = name,
        place = shownPlace,
        members = members,
        connection = connection,
        faces = bring,
        onBack = back,
        onIdentity = { sheetState.value = SpaceSheet.SPACE },
        identityLabel = openSpace,
        people = people?.let {
            // Collapsed stays false even when collapse is true; the fold reaches only the actions.
            HeaderPeople(
                primary = it.primaryParticipantCount,
                collapsed = false,
                onPeople = openPeople,
            )
        },
        body = if (people?.oneOnOne != true || hosted != null)
            ({ SpaceFrameHeaderBody(hosted, !oneOnOne,
                choosingAsState, board, pageState, seeAll, thread,
                memoryPlace, attention, inProgressState) }) else null,
        typing = typing,
        status = if (board == null && !memoryPlace && thread != null &&
            (oneOnOne || typing))
            ({ SpaceFrameHeaderTrailing(attention, thread) })
        else null,
        backLabel = if (board != null || ref.isMain) "Back to conversations"
            else "Back to Main",
        actions = {
            SpaceFrameHeaderActions(
                typing, collapse, board, memoryPlace, thread, chat,
                ref, openPeople, people, seeAll, sheetState)
        },
    )
}
