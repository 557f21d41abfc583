/*
 * The work board keeps all of its screen state in MutableState values remembered per space, and
 * passes them into top-level helpers that change them from coroutines. Most actions go through the
 * local boardDo wrapper or through the take helpers. These share the acting flag, so only one
 * action runs at a time, and then call rereadBoard. The open item's detail is read separately
 * whenever the opening id changes. The row drawer shows that detail only when its id matches the
 * row. boardGroups sorts items into sections by their state string.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.BoardItem
import ai.selrira.chief.client.places.BoardItemDetail
import ai.selrira.chief.client.places.BoardWords
import ai.selrira.chief.client.places.LogForm
import ai.selrira.chief.client.places.SpaceBoardApi
import ai.selrira.chief.client.places.SpaceBoardPage
import ai.selrira.chief.client.places.withStreams
import ai.selrira.chief.contract.failed
import ai.selrira.chief.places.chat.ChatModel
import ai.selrira.chief.places.chat.ChatNote
import ai.selrira.chief.places.chat.ChatProgress
import ai.selrira.chief.places.chat.NoteTone
import ai.selrira.chief.places.chat.RunLogView
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ManageLink
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.platform.testTag
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/*
 * A space's work board: its items in the board's sections, each a WorkRow whose menu and buttons
 * act on it (take it, let Chief take it, give it back or to someone, finish, reopen, comment, stop
 * its run). The board is read while the screen is started and read again whenever its revision
 * moves (BoardLifecycle). A tapped item opens beneath its row with its log, the card it waits on
 * and its buttons. Every action goes through SpacesModel.board and reads the board again after.
 */

/**
 * The board of [space]. [personal] is your own board (its groups are yours). [focus] opens that
 * item; with [compact] only that item's row is drawn. [working] are the rows of who is working
 * now, shown under the items while the section is expanded ([onToggle], when given, says when);
 * [itemWork] draws the faces working on one item, under its row. [openRun] opens a run's
 * conversation.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SpaceBoardSection(
    chat: ChatModel,
    space: String,
    onToggle: ((Boolean) -> Unit)? = null,
    itemWork: @Composable (String) -> Unit = {},
    personal: Boolean = false,
    openRun: (String) -> Unit = {},
    focus: String? = null,
    working: List<Pair<String, @Composable () -> Unit>> = emptyList(),
    compact: Boolean = false,
) {
    // Every state below is keyed by space, so switching to another space starts with no board, no
    // open item and no notes.
    val c = Chief.colors
    val scope = rememberCoroutineScope()
    val uri = LocalUriHandler.current
    val lifecycle = LocalLifecycleOwner.current
    // Stays null until the first read. While it is null, the column shows only progress or the
    // failure note.
    val board = remember(space) { mutableStateOf<SpaceBoardPage?>(null) }
    // The detail read for the open item. It is drawn only when its item id matches opening.
    val opened = remember(space) { mutableStateOf<BoardItemDetail?>(null) }
    val failure = remember(space) { mutableStateOf<String?>(null) }
    val notice = remember(space) { mutableStateOf<String?>(null) }
    // One flag gates every action: while it is true, taps on action buttons start nothing.
    val acting = remember(space) { mutableStateOf(false) }
    val finishing = remember(space) { mutableStateOf(false) }
    val giving = remember(space) { mutableStateOf(false) }
    val itemFailure = remember(space) { mutableStateOf<String?>(null) }
    // The item tapped open; the focus item starts open unless only its row is drawn.
    var opening by remember(space, focus) { mutableStateOf(focus.takeIf { !compact }) }
    var commenting by remember(space) { mutableStateOf<BoardItem?>(null) }
    var expanded by remember(space) { mutableStateOf(false) }
    var putting by remember(space) { mutableStateOf(false) }

    // Read while started; the watch reads again when the revision moves.
    LaunchedEffect(space, lifecycle) {
        // The lifecycle watch gets the board, opened and failure states to write into, so its
        // reads appear without any other wiring.
        lifecycle.BoardLifecycle(chat, space, board, opened, failure)
    }
    LaunchedEffect(space, opening) {
        // The old item's detail is cleared first, so it cannot briefly show while the new item is
        // read.
        opened.value = null
        SpaceBoardOpenJob(opening, chat, space, opened, failure, finishing, giving, itemFailure)
    }
    // The members are read once, for giving an item to someone.
    LaunchedEffect(space) {
        // The members are needed only by GiveBox. Personal boards have no give action, and details
        // already loaded are not read again.
        if (!personal && chat.spaces.details[space] == null) chat.spaces.loadSpace(space)
    }

    // Wraps a board action. acting is set before the coroutine starts, so a second tap in the same
    // frame is ignored. act gets the action's optional result string along with notice, failure
    // and acting, then rereads the board.
    val boardDo: (suspend SpaceBoardApi.() -> String?) -> Unit = { action ->
        if (!acting.value) {
            acting.value = true
            scope.launch {
                act(chat, action, notice, failure, acting) { rereadBoard(chat, space, board, opened) }
            }
        }
    }
    // Taking goes through its own helpers, which also close the finish and give boxes. giveTo is
    // null on a personal board.
    val actions = WorkRowActions(
        personal = personal,
        acting = acting.value,
        open = { item -> opening = if (opening == item.id) null else item.id },
        comment = { item -> commenting = item },
        take = { item -> spaceBoardSectionTake(space, opened, finishing, giving, scope, acting, board, chat, notice, failure, item) },
        chiefTake = { item -> spaceBoardSectionChiefTake(space, opened, finishing, giving, scope, acting, board, chat, notice, failure, item) },
        giveBack = { item -> boardDo { releaseItemAction(space, item) } },
        takeBack = { item -> boardDo { takeBackItemAction(space, item) } },
        giveTo = if (personal) null else { item -> spaceBoardSectionGiveOnWeb(scope, uri, chat, space, failure, item) },
        reopen = { item -> boardDo { reopenItemAction(space, item) } },
        stop = { conversation -> boardDo { stopRunAction(conversation) } },
        move = { item -> scope.launch { moveOnWeb(uri, chat, space, item, failure) } },
    )
    // Draws one row. The opened area appears only for the item whose id equals opening. Until its
    // detail arrives, it shows the item failure if there is one, otherwise progress.
    val row: @Composable (BoardItem, Boolean) -> Unit = { item, nested ->
        WorkRow(item, actions, nested) {
            itemWork(item.id)
            val shown = opened.value
            if (opening == item.id) {
                if (shown != null && shown.item.id == item.id) {
                    BoardItemOpen(chat, space, shown, personal, acting, board, opened, scope, notice, failure,
                        finishing, giving, uri, openRun, boardDo)
                } else {
                    itemFailure.value?.let { ChatNote(it, NoteTone.WARN) } ?: ChatProgress("Reading the item…")
                }
            }
        }
    }

    // The tag includes the space id, so each board on a screen can be found on its own.
    Column(Modifier.fillMaxWidth().testTag("space-board-$space"), verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
        notice.value?.let { ChatNote(it) }
        failure.value?.let { ChatNote(it, NoteTone.WARN) }
        val page = board.value
        if (page == null) {
            // After a failed first read, only the failure note shows and no endless progress line.
            if (failure.value == null) ChatProgress("Reading the board…")
            return@Column
        }
        // Compact mode draws just the focus item's row. If focus is null or not on the page,
        // nothing is drawn under the notes.
        if (compact) {
            page.items.firstOrNull { it.id == focus }?.let { row(it, false) }
            return@Column
        }
        // The board counts as personal if the caller says so or if the page itself is marked
        // personal.
        val groups = boardGroups(page.items, personal || page.personal)
        // Shown when every section is empty. The empty sections themselves are skipped below, so
        // only this line appears.
        if (groups.all { it.second.isEmpty() }) {
            ChiefText("Nothing on the board yet.", ChiefType.small, c.textMuted)
        }
        groups.forEach { (title, items) ->
            if (items.isEmpty()) return@forEach
            WorkGroupLabel(title, items.size, items, acting.value) {
                // The group label's action takes the next item through boardDo.
                boardDo { takeNextItem(space) }
            }
            // withStreams gives each item with a nested flag, and the row draws it accordingly.
            withStreams(items).forEach { (item, nested) -> row(item, nested) }
        }
        if (putting) {
            // putting is cleared only after put returns. If put throws, the form stays open with
            // what was typed.
            PutOnBoard(acting.value, { putting = false }) { title, why, needs, repository ->
                boardDo { put(space, title, why, needs, repository, BoardWords.key()); putting = false; null }
            }
        } else {
            ManageLink("Put something on the board ›", Modifier.testTag("board-put-$space")) { putting = true }
        }
        // Who is working here shows under the items once asked for; the caller reads it then.
        if (onToggle != null) {
            // Toggling tells the caller the new state, so it can start reading who is working.
            ManageLink(if (expanded) "Hide who is working" else "Who is working here ›") {
                expanded = !expanded
                onToggle(expanded)
            }
        }
        if (expanded) working.forEach { (_, draw) -> draw() }
    }

    // The comment sheet's action returns null, so commenting adds no notice text. The sheet closes
    // only through its own close callback.
    commenting?.let { item ->
        CommentSheet(item, acting.value, { words -> boardDo { comment(space, item.id, words); null } }) { commenting = null }
    }
}

/** The board's items in its sections, in order: your own groups for a personal board. */
internal fun boardGroups(items: List<BoardItem>, personal: Boolean): List<Pair<String, List<BoardItem>>> {
    // Both needs_person and asking count as waiting. An item with any other state falls in no
    // section and is not drawn.
    val waiting = items.filter { it.state == "needs_person" || it.state == "asking" }
    val now = items.filter { it.state == "held" }
    val ready = items.filter { it.state == "open" }
    val done = items.filter { it.state == "done" }
    // A personal board leads with what is held now. A shared board leads with what waits on a
    // person.
    return if (personal) {
        // Destructuring takes the first four titles in order, so YOURS_GROUPS and SECTIONS must
        // each hold at least four.
        val (nowTitle, readyTitle, waitingTitle, doneTitle) = BoardWords.YOURS_GROUPS
        listOf(nowTitle to now, readyTitle to ready, waitingTitle to waiting, doneTitle to done)
    } else {
        val (waitingTitle, nowTitle, readyTitle, doneTitle) = BoardWords.SECTIONS
        listOf(waitingTitle to waiting, nowTitle to now, readyTitle to ready, doneTitle to done)
    }
}

/** An opened item: its log, the card it waits on, its buttons, and finishing or giving it. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun BoardItemOpen(
    chat: ChatModel,
    space: String,
    shown: BoardItemDetail,
    personal: Boolean,
    acting: MutableState<Boolean>,
    board: MutableState<SpaceBoardPage?>,
    opened: MutableState<BoardItemDetail?>,
    scope: CoroutineScope,
    notice: MutableState<String?>,
    failure: MutableState<String?>,
    finishing: MutableState<Boolean>,
    giving: MutableState<Boolean>,
    uri: UriHandler,
    openRun: (String) -> Unit,
    boardDo: (suspend SpaceBoardApi.() -> String?) -> Unit,
) {
    val c = Chief.colors
    val item = shown.item
    Column(Modifier.fillMaxWidth().padding(start = Tokens.Space.s4), verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
        // The log and the card are each drawn only when the detail carries them.
        shown.log?.let { RunLogView(it, LogForm.PHONE) }
        shown.card?.let { card ->
            ChiefText(card.title, ChiefType.uiStrong, c.text)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
                // Each option becomes its own button, which answers the card with that option and
                // adds no notice text.
                card.options.forEach { (option, words) ->
                    ChiefButton({ boardDo { answerCard(card.id, option); null } }, ButtonKind.SECONDARY, true, enabled = !acting.value) {
                        ButtonText(words)
                    }
                }
            }
        }
        // The link shows only while a run holds the item.
        item.holderRun?.let { conversation ->
            ManageLink("Open its run ›") { openRun(conversation) }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
            SpaceBoardItemButtons(item, personal, acting, board, opened, scope, notice, chat, space, failure, finishing, giving, shown, uri)
        }
        // The finish box closes only after complete returns. If complete throws, the box stays
        // open with its text.
        if (finishing.value) FinishBox(item, acting.value, { finishing.value = false }) { outcome, evidence ->
            boardDo { complete(space, item.id, null, outcome, evidence); finishing.value = false; null }
        }
        if (giving.value) GiveBox(chat, space, acting.value, { giving.value = false }) { email ->
            boardDo { release(space, item.id, email); giving.value = false; "Given to $email." }
        }
    }
}

/** Finishing an item: what came of it, and one to ten lines of evidence. */
@Composable
private fun FinishBox(item: BoardItem, acting: Boolean, cancel: () -> Unit, finish: (String, List<String>) -> Unit) {
    val c = Chief.colors
    var outcome by remember(item.id) { mutableStateOf("") }
    var evidence by remember(item.id) { mutableStateOf("") }
    // Recomputed on every recomposition from the raw evidence text, so the Finish button tracks
    // each keystroke.
    val lines = SpaceBoardApi.evidenceLines(evidence)
    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
        ChiefText("Finish #${item.number}", ChiefType.uiStrong, c.text)
        // Outcome is capped at 8000 characters. Evidence has no cap of its own, and its limits are
        // checked in ready instead.
        ChiefField(outcome, { outcome = it.take(8000) }, "What came of it", singleLine = false, label = "Outcome")
        ChiefField(evidence, { evidence = it }, "Evidence, one line each", singleLine = false, label = "Evidence")
        // For example, 11 lines, or one line of 2001 characters, leaves Finish disabled. So does
        // zero lines.
        val ready = outcome.isNotBlank() && lines.size in 1..10 && lines.all { it.length <= 2000 }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
            ChiefButton({ finish(outcome, lines) }, ButtonKind.PRIMARY, true, enabled = ready && !acting) { ButtonText("Finish") }
            // Cancel stays enabled while an action runs, so the box can always be closed.
            ChiefButton(cancel, ButtonKind.QUIET, true) { ButtonText("Cancel") }
        }
    }
}

/** Putting something on the board: its title, why, what kind of thing it needs, its repository. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun PutOnBoard(acting: Boolean, cancel: () -> Unit, put: (String, String, String, String) -> Unit) {
    val c = Chief.colors
    var title by remember { mutableStateOf("") }
    var why by remember { mutableStateOf("") }
    // Starts on the first kind in BoardWords.NEEDS.
    var needs by remember { mutableStateOf(BoardWords.NEEDS.first().first) }
    var repository by remember { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
        ChiefText("Put something on the board", ChiefType.uiStrong, c.text)
        ChiefField(title, { title = it.take(300) }, "What needs doing", label = "Title")
        ChiefField(why, { why = it.take(4000) }, "Why (optional)", singleLine = false, label = "Why")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
            BoardWords.NEEDS.forEach { (kind, words) ->
                ChiefButton({ needs = kind }, if (needs == kind) ButtonKind.PRIMARY else ButtonKind.SECONDARY, true) {
                    ButtonText(words)
                }
            }
        }
        // The repository field shows only for start_work. Text typed into it is still passed to
        // put after switching to another kind.
        if (needs == "start_work") {
            ChiefField(repository, { repository = it.take(1000) }, "The repository", label = "Repository")
        }
        // Title is always required. Repository is required only for start_work: an empty
        // repository with start_work disables the button.
        val ready = title.isNotBlank() && !(needs == "start_work" && repository.isBlank())
        FlowRow(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
            ChiefButton({ put(title, why, needs, repository) }, ButtonKind.PRIMARY, true, enabled = ready && !acting) { ButtonText("Put it on the board") }
            ChiefButton(cancel, ButtonKind.QUIET, true) { ButtonText("Cancel") }
        }
    }
}

/** Giving an item to someone in the space, by the members who have an email. */
@Composable
private fun GiveBox(chat: ChatModel, space: String, acting: Boolean, cancel: () -> Unit, give: (String) -> Unit) {
    val c = Chief.colors
    // With the space details not yet read, the list is empty and only Cancel shows. Guests and
    // members without an email are left out.
    val people = chat.spaces.details[space]?.members.orEmpty().filter { !it.guest && it.email != null }
    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
        ChiefText("Give it to", ChiefType.uiStrong, c.text)
        people.forEach { member ->
            val email = member.email ?: return@forEach
            ChiefButton({ give(email) }, ButtonKind.SECONDARY, true, enabled = !acting) { ButtonText(member.name) }
        }
        ChiefButton(cancel, ButtonKind.QUIET, true) { ButtonText("Cancel") }
    }
}

/** Reads the board again, and the open item with it. */
internal suspend fun rereadBoard(
    chat: ChatModel,
    space: String,
    board: MutableState<SpaceBoardPage?>,
    opened: MutableState<BoardItemDetail?>,
) {
    // A failed board read keeps the board already shown.
    chat.spaces.board(space).onSuccess { board.value = it }
    // With no item open, there is nothing more to read.
    val open = opened.value ?: return
    try {
        // Only ChiefError is caught here. Any other exception from show reaches the caller.
        opened.value = chat.spaces.board { it.show(space, open.item.id) }
    } catch (e: ChiefError) {
        // The board still shows; the item stays as it was read.
    }
}

/** You take the item. */
internal fun spaceBoardSectionTake(
    space: String,
    opened: MutableState<BoardItemDetail?>,
    finishing: MutableState<Boolean>,
    giving: MutableState<Boolean>,
    scope: CoroutineScope,
    acting: MutableState<Boolean>,
    board: MutableState<SpaceBoardPage?>,
    chat: ChatModel,
    notice: MutableState<String?>,
    failure: MutableState<String?>,
    item: BoardItem,
) {
    // Uses the same guard as boardDo: it returns at once while another action runs.
    if (acting.value) return
    acting.value = true
    scope.launch {
        act(chat, {
            val claim = claim(space, item.id)
            // Taking closes any open finish or give box, since neither applies to the newly
            // claimed item.
            finishing.value = false
            giving.value = false
            // A claim with the outcome "claimed" returns null. Any other outcome returns the
            // claim's words, for example when someone else already holds the item.
            claim.words.takeIf { claim.outcome != "claimed" }
        }, notice, failure, acting) { rereadBoard(chat, space, board, opened) }
    }
}

/** Your Chief takes the item. */
internal fun spaceBoardSectionChiefTake(
    space: String,
    opened: MutableState<BoardItemDetail?>,
    finishing: MutableState<Boolean>,
    giving: MutableState<Boolean>,
    scope: CoroutineScope,
    acting: MutableState<Boolean>,
    board: MutableState<SpaceBoardPage?>,
    chat: ChatModel,
    notice: MutableState<String?>,
    failure: MutableState<String?>,
    item: BoardItem,
) {
    if (acting.value) return
    acting.value = true
    scope.launch {
        // takeItem gets the opened, finishing and giving states, so it can change them in the same
        // step.
        act(chat, { takeItem(space, item, opened, finishing, giving) }, notice, failure, acting) {
            rereadBoard(chat, space, board, opened)
        }
    }
}

/** An action whose outcome the board is told of first; a failure puts the board back. */
internal fun spaceBoardSectionActOptimistic(
    scope: CoroutineScope,
    acting: MutableState<Boolean>,
    board: MutableState<SpaceBoardPage?>,
    opened: MutableState<BoardItemDetail?>,
    chat: ChatModel,
    space: String,
    notice: MutableState<String?>,
    failure: MutableState<String?>,
    itemId: String,
    nextState: String,
    action: suspend SpaceBoardApi.() -> String?,
) {
    if (acting.value) return
    acting.value = true
    // The board and open item are captured before the coroutine starts, so they are the values
    // from the moment of the tap. actOptimistic uses them to put the board back on failure.
    val priorBoard = board.value
    val priorOpened = opened.value
    scope.launch {
        actOptimistic(chat, space, itemId, nextState, action, priorBoard, priorOpened, notice, failure, board, opened, acting) {
            rereadBoard(chat, space, board, opened)
        }
    }
}

/** Giving an item happens on the web. */
internal fun spaceBoardSectionGiveOnWeb(
    scope: CoroutineScope,
    uri: UriHandler,
    chat: ChatModel,
    space: String,
    failure: MutableState<String?>,
    item: BoardItem,
) {
    // This goes through scope.launch directly, so it is not gated by acting.
    scope.launch {
        try {
            giveOnWeb(uri, chat, space, item, failure)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that cancelling the scope still ends the coroutine.
            throw e
        } catch (e: Throwable) {
            // Any other throwable is handed to failed rather than escaping the launched coroutine.
            failed(e)
        }
    }
}
