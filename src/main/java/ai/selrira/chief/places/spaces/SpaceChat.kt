/*
 * Builds the chrome around a named space's screens: a header menu, a page switcher and bottom
 * sheets for conversations, invites, capabilities and projects. SpaceChatView prepares the thread
 * for a route and hands it to SpaceFrame. SpaceFrame picks a page from its own state, and on the
 * thread page it calls its content lambda with a header that embeds SpaceMore. SpaceFrame owns the
 * `sheet` value; SpaceMore and SpaceSheetView change it only through callbacks, so just one of
 * those sheets shows at a time. Titles and conversation lists come from chat.spaces, using loaded
 * discussions first and the directory row second, while feed changes refresh the under-way,
 * in-progress and people data.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.BoardInProgress
import ai.selrira.chief.client.places.ChatApi
import ai.selrira.chief.client.places.CollaborationSummary
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.AlertDialog
import ai.selrira.chief.guard.BackHandler
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.ModalBottomSheet
import ai.selrira.chief.guard.TextButton
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.chat.ChatChiefRow
import ai.selrira.chief.places.chat.ChatFindRow
import ai.selrira.chief.places.chat.ChatListeningModel
import ai.selrira.chief.places.chat.ChatModel
import ai.selrira.chief.places.chat.openThreadInMain
import ai.selrira.chief.places.chat.ChatNote
import ai.selrira.chief.places.chat.ChatSheetRow
import ai.selrira.chief.places.chat.ChatSheetSection
import ai.selrira.chief.places.chat.ChatThread
import ai.selrira.chief.places.chat.ChatThreadsFrame
import ai.selrira.chief.places.chat.FollowFeed
import ai.selrira.chief.places.chat.LocalChatListening
import ai.selrira.chief.places.chat.NoteTone
import ai.selrira.chief.places.chat.rememberChatListening
import ai.selrira.chief.places.collaboration.LocalOpenSpaceBoard
import ai.selrira.chief.places.collaboration.UnderWayWords
import ai.selrira.chief.places.collaboration.underWaySummary
import ai.selrira.chief.places.memory.SpaceMemoryMapContent
import ai.selrira.chief.shell.LocalOpenPlace
import ai.selrira.chief.shell.Place
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens.Space

import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TextField
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.launch

/**
 * The menu opened by the ⋯ in a [SpaceFrame]'s header, with the rename dialog and the projects
 * sheet it can open.
 */
@Composable
fun SpaceMore(
    model: ChatModel,
    ref: SpaceDiscussionRef,
    thread: ChatThread?,
    board: SpaceFrameBoard?,
    invite: () -> Unit,
    addCap: () -> Unit,
    open: (SpaceSheet) -> Unit,
) {
    // The menu belongs to a named space.
    pre(ref.space.isNotEmpty()) { "a space" }
    val c = Chief.colors
    val spaces = model.spaces
    val scope = spaces.scope
    val openPlace = LocalOpenPlace.current
    // The rename entry needs the discussion record, so it is looked up only off the board and
    // outside main chat. It is null when the space's discussions aren't loaded, which hides both
    // the rename item and its dialog.
    val discussion = if (board == null && !ref.isMain) spaces.discussions[ref.space]?.discussion(ref.discussion) else null
    // Keyed by ref, so opening another discussion starts with the menu and the rename dialog
    // closed instead of carrying them over.
    var menuOpen by remember(ref) { mutableStateOf(false) }
    var renaming by remember(ref) { mutableStateOf(false) }
    // Each time rename is chosen, the field is seeded with the discussion's current title, so this
    // state needs no key.
    var newTitle by remember { mutableStateOf("") }
    // Keyed on projectEpoch as well as the space, so any change to that counter resets the flag to
    // false and closes the projects sheet.
    var projects by remember(ref.space, spaces.projectEpoch) { mutableStateOf(false) }

    // Calls the board's status callback during composition; without a board nothing runs.
    board?.status?.invoke()
    Box {
        // A 48 dp touch target whose spoken label says whether the menu belongs to a conversation
        // or to the Work board.
        Box(
            Modifier
                .size(48.dp)
                .clickable(role = Role.Button) { menuOpen = true }
                .semantics {
                    contentDescription =
                        if (board == null) "More for this conversation" else "More for Work board"
                },
            contentAlignment = Alignment.Center,
        ) {
            ChiefIconView(ChiefIcon.MORE, c.text)
        }
        DropdownMenu(
            expanded = menuOpen,
            onDismissRequest = { menuOpen = false },
            modifier = Modifier.background(c.surface),
        ) {
            // Every entry closes the menu before acting. "Conversations" asks the caller to open
            // the SPACE sheet, which SpaceFrame stores in its `sheet` state.
            DropdownMenuItem(
                text = { ChiefText("Conversations", ChiefType.small, c.text) },
                onClick = { menuOpen = false; open(SpaceSheet.SPACE) },
            )
            // Find is offered only when a thread is shown, and all it does here is set that
            // thread's finding flag.
            if (thread != null) {
                DropdownMenuItem(
                    text = { ChiefText("Find in this conversation", ChiefType.small, c.text) },
                    onClick = { menuOpen = false; thread.finding = true },
                )
            }
            if (discussion != null) {
                // Copies the current title into the field, or an empty string for an untitled
                // discussion, before the dialog opens.
                DropdownMenuItem(
                    text = { ChiefText("Rename discussion", ChiefType.small, c.text) },
                    onClick = {
                        menuOpen = false
                        newTitle = discussion.title ?: ""
                        renaming = true
                    },
                )
            }
            // Returns to the space's main chat by its "main" id, which is the same id
            // conversations() gives the main row. Not offered on the board.
            if (!ref.isMain && board == null) {
                DropdownMenuItem(
                    text = { ChiefText("Main chat", ChiefType.small, c.text) },
                    onClick = { menuOpen = false; model.openSpace(ref.space, "main") },
                )
            }
            // The board's own entries come first on the board.
            board?.more?.forEach { action ->
                DropdownMenuItem(
                    text = { ChiefText(action.title, ChiefType.small, if (action.danger) c.danger else c.text) },
                    onClick = { menuOpen = false; action.perform() },
                    enabled = action.enabled,
                )
            }
            // Projects only raises the local flag. Invite and capability are handed to the caller,
            // and SpaceFrame turns them into the INVITE and ADD_CAP sheets.
            DropdownMenuItem(
                text = { ChiefText("Projects", ChiefType.small, c.text) },
                onClick = { menuOpen = false; projects = true },
            )
            DropdownMenuItem(
                text = { ChiefText("Invite someone", ChiefType.small, c.text) },
                onClick = { menuOpen = false; invite() },
            )
            DropdownMenuItem(
                text = { ChiefText("Add a capability", ChiefType.small, c.text) },
                onClick = { menuOpen = false; addCap() },
            )
            // On the board this opens the board's own settings. Elsewhere it selects this space
            // with its ref and switches to the Spaces place, the same routing the sheet's settings
            // link uses.
            DropdownMenuItem(
                text = { ChiefText("Space settings", ChiefType.small, c.text) },
                onClick = {
                    menuOpen = false
                    if (board != null) {
                        board.settings()
                    } else {
                        spaces.choose(ref.space, ref)
                        openPlace(Place.SPACES)
                    }
                },
            )
        }
    }

    if (projects) {
        // Off the board the sheet gets a no-op instead of chatShows. Closing the sheet clears the
        // flag.
        SpaceProjectsSheet(model, ref.space, board?.chatShows ?: {}, { projects = false })
    }

    if (renaming && discussion != null) {
        // Rename is enabled only for non-blank text. On confirm, the text is copied first, then
        // the dialog closes and renameDiscussion is launched on spaces.scope with the copy. The
        // dialog also needs the discussion record, so it disappears if that record stops being
        // available.
        AlertDialog(
            onDismissRequest = { renaming = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        val title = newTitle
                        renaming = false
                        scope.launch { renameDiscussion(spaces, ref, title) }
                    },
                    enabled = newTitle.isNotBlank(),
                ) { ChiefText("Rename", ChiefType.uiStrong, c.accentText) }
            },
            dismissButton = {
                TextButton(onClick = { renaming = false }) {
                    ChiefText("Cancel", ChiefType.uiStrong, c.text)
                }
            },
            title = { ChiefText("Rename the discussion", ChiefType.subheading, c.text) },
            text = { TextField(value = newTitle, onValueChange = { newTitle = it }) },
            containerColor = c.surface,
        )
    }
}

/**
 * The one chrome around every page of a named space: the thread, the Work board, the memory
 * map, the people panel and the security pages, with the sheets they open.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SpaceFrame(
    chat: ChatModel,
    ref: SpaceDiscussionRef,
    thread: ChatThread?,
    board: SpaceFrameBoard?,
    back: () -> Unit,
    modifier: Modifier,
    content: @Composable (header: @Composable () -> Unit, addCap: () -> Unit) -> Unit,
) {
    // A frame shows either the Work board or a thread, never both. Passing both breaks this
    // contract.
    pre(board == null || thread == null) { "the Work board shows no thread" }
    val c = Chief.colors
    val spaces = chat.spaces
    // One nullable value chooses the single bottom sheet at the end of the frame, and null shows
    // none. It has no key, so it is kept when ref changes.
    var sheet by remember { mutableStateOf<SpaceSheet?>(null) }
    // Keyed by space, so another space starts on its thread.
    var page by rememberSaveable(ref.space) { mutableStateOf(SpacePage.THREAD) }
    // Runs again when the space, the pending memory request or the board changes. Off the board, a
    // true answer from takeOpenMemory for this space switches to the memory page.
    LaunchedEffect(ref.space, spaces.pendingMemorySpace, board) {
        if (board == null && spaces.takeOpenMemory(ref.space)) {
            page = SpacePage.MEMORY
        }
    }
    // Saved per space so the typed words survive configuration changes and trips to the draft
    // page, which can clear them.
    var securityWords by rememberSaveable(ref.space) { mutableStateOf("") }
    // The projects sheet and the "as" chooser flags start closed again for every new space.
    var projectsOpen by remember(ref.space) { mutableStateOf(false) }
    var choosingAs by remember(ref.space) { mutableStateOf(false) }
    // A draft page only stays open while its talk is about this space.
    if (page == SpacePage.DRAFT && spaces.security.talk?.space != ref.space) {
        // Checked on every composition. If the talk is gone (null) or belongs to another space,
        // the draft page falls back to the security page.
        page = SpacePage.SECURITY
    }
    // The conversation id comes from the loaded discussions, or else from the directory row; it
    // can be null when neither is known.
    val conversation = spaces.discussions[ref.space]?.conversationId
        ?: spaces.row(ref.space)?.conversationId
    val listening = rememberChatListening(
        chat,
        null,
        ref.space,
        conversation,
        placeName = spaces.name(ref.space),
    ) {
        // The reload passed to listening refreshes the frame on the board and the talk elsewhere.
        if (board != null) {
            spaces.loadFrame(ref.space)
        } else {
            spaces.loadTalk()
        }
    }
    val openBoard = LocalOpenSpaceBoard.current
    val boardConversation = spaces.discussions[ref.space]?.conversationId
        ?: spaces.row(ref.space)?.conversationId
    // underWay is reset when the api or the conversation changes. inProgress and peopleRead are
    // reset per api and space, so a new space shows nothing in progress and no people warning
    // until the feed block below fills them in.
    var underWay by remember(chat.api, boardConversation) { mutableStateOf<CollaborationSummary?>(null) }
    var inProgress by remember(chat.api, ref.space) { mutableStateOf<BoardInProgress?>(null) }
    var peopleRead by remember(chat.api, ref.space) { mutableStateOf(true) }
    // Re-reads who is here and what is under way whenever the feed reports a change.
    FollowFeed(Triple(chat.api, boardConversation, ref.space), ::affectsSpaceFrame) {
        // Only the board path reads people here, and loadFrame's result decides whether the panel
        // warns that people couldn't be read. Off the board, peopleRead keeps its last value.
        if (board != null) {
            peopleRead = spaces.loadFrame(ref.space)
        }
        underWay = underWaySummary(chat.api, boardConversation)
        // Null without an api. A ChiefError from the board call becomes null, so only the
        // in-progress line is lost and underWay, already set above, is kept.
        inProgress = chat.api?.let { api ->
            try {
                api.spaces.board.inProgress(ref.space)
            } catch (e: ChiefError) {
                null
            }
        }
    }
    // Everything below, including the sheets, gets this listening model through
    // LocalChatListening.
    CompositionLocalProvider(LocalChatListening provides listening) {
        Column(modifier) {
            val people = spaces.people[ref.space]
            // A directory entry supplies the shown name and hosting line. Otherwise the title
            // falls back to spaces.name, and the held name falls back to knownName, which may be
            // null.
            val space = chat.directory?.spaces?.firstOrNull { it.id == ref.space }
            val title = space?.row?.name ?: spaces.name(ref.space)
            val displayName = space?.row?.name ?: spaces.knownName(ref.space)
            // The words held for this room while no board is shown.
            val words = displayName?.takeIf { it.isNotEmpty() && board == null }?.let {
                HeldSpaceWords.of(ref.space, ref.discussion, it, knownDiscussionTitle(chat, ref))
            }
            // Runs again whenever the held words change, so holdWords also receives null when the
            // board is shown. discussionTitle reads these words back when no live title is known.
            LaunchedEffect(words) {
                chat.spaces.holdWords(words)
            }
            val hostedLine = space?.hosting?.hostedLine
            // For example, "Work board" on the board, "Memory" on the memory page, and otherwise
            // "Main chat", "# <title>" or "Thread" from discussionTitle.
            val subtitle = when {
                board != null -> "Work board"
                page == SpacePage.MEMORY -> "Memory"
                else -> discussionTitle(chat, ref)
            }
            val arrival = spaceArrival(spaces, ref, thread)
            // Always returns to the thread page first. On the board that is enough; elsewhere
            // openBoard(ref) navigates to the board.
            val toBoard = {
                page = SpacePage.THREAD
                if (board == null) {
                    openBoard(ref)
                }
            }
            // The thread hears peopleOpened before the page leaves the thread, and peopleClosed
            // after it returns to the thread.
            val openPeople = {
                thread?.peopleOpened()
                page = SpacePage.PEOPLE
            }
            val closePeople = {
                page = SpacePage.THREAD
                thread?.peopleClosed()
            }

            // The people, people-settings, security, settings and draft pages replace the whole
            // frame and get no header. Every other page, THREAD and MEMORY among them, takes the
            // header branch.
            when (page) {
                // Picking a mention closes the panel first. Off the board, the choice goes to
                // spaces.mention. On the board, it goes to mentionNext with the space, and then
                // board.chat() is called. The warning text is passed only when the last people
                // read failed.
                SpacePage.PEOPLE -> SpacePanelScreen(
                    chat,
                    ref.space,
                    toBoard,
                    { page = SpacePage.PEOPLE_SETTINGS },
                    { choice: SpaceMentionChoice ->
                        closePeople()
                        if (board == null) {
                            spaces.mention(choice)
                        } else {
                            spaces.mentionNext(ref.space, choice)
                            board.chat()
                        }
                    },
                    board?.chatShows ?: {},
                    if (board == null) "Back to the chat" else "Back to the Work board",
                    if (!peopleRead) {
                        "Chief can't read who's here right now. It tries again when something changes here."
                    } else {
                        null
                    },
                    { closePeople() },
                )
                SpacePage.PEOPLE_SETTINGS -> SpacePanelSettings(
                    chat,
                    ref.space,
                    { page = SpacePage.SECURITY },
                    { page = SpacePage.PEOPLE },
                )
                // The security screen can go back to the thread, on to settings or the draft page,
                // or open the projects sheet. Its words live in this frame so they persist between
                // those pages.
                SpacePage.SECURITY -> SpaceSecurityScreen(
                    spaces,
                    ref.space,
                    securityWords,
                    { securityWords = it },
                    { page = SpacePage.THREAD },
                    { page = SpacePage.SETTINGS },
                    { page = SpacePage.DRAFT },
                    { projectsOpen = true },
                )
                SpacePage.SETTINGS -> SpaceSettingsScreen(spaces, ref.space) { page = SpacePage.SECURITY }
                // The draft screen returns to security, can clear the saved security words, or
                // opens settings.
                SpacePage.DRAFT -> SpaceSecurityDraftScreen(
                    spaces,
                    ref.space,
                    { page = SpacePage.SECURITY },
                    { securityWords = "" },
                    { page = SpacePage.SETTINGS },
                )
                else -> {
                    // The header is built once here and used by both the memory branch and the
                    // caller's content. Inside it, SpaceMore maps invite, add capability and its
                    // open callback onto `sheet`.
                    val header: @Composable () -> Unit = {
                        SpaceHeader(
                            title = title,
                            subtitle = subtitle,
                            hostedLine = hostedLine,
                            arrival = arrival,
                            people = people,
                            inProgress = inProgress,
                            page = page,
                            back = back,
                            openPeople = openPeople,
                            openBoard = toBoard,
                            chooseAs = { choosingAs = true },
                        ) {
                            SpaceMore(
                                chat,
                                ref,
                                thread,
                                board,
                                { sheet = SpaceSheet.INVITE },
                                { sheet = SpaceSheet.ADD_CAP },
                            ) { sheet = it }
                        }
                    }
                    // The memory page is drawn here only off the board; on the board it falls
                    // through to the caller's content. Back returns to the thread page.
                    if (board == null && page == SpacePage.MEMORY) {
                        BackHandler { page = SpacePage.THREAD }
                        header()
                        val api = chat.api
                        // The memory map needs a signed-in api. Without one, the remaining height
                        // shows a sign-in message instead.
                        if (api != null) {
                            SpaceMemoryMapContent(
                                api,
                                ref.space,
                                Modifier.fillMaxWidth().weight(1f),
                                spaces.sync,
                            )
                        } else {
                            Box(
                                Modifier.fillMaxWidth().weight(1f).padding(Space.S5),
                                contentAlignment = Alignment.TopCenter,
                            ) {
                                ChiefText(
                                    "Sign in to view this Space's shared memory.",
                                    ChiefType.small,
                                    c.textSecondary,
                                )
                            }
                        }
                    } else {
                        // The caller gets the header plus a callback that opens the ADD_CAP sheet.
                        content(header) { sheet = SpaceSheet.ADD_CAP }
                    }
                }
            }
        }

        // The sheets sit outside the Column, so they can appear over whichever page is shown.
        if (projectsOpen) {
            SpaceProjectsSheet(chat, ref.space, board?.chatShows ?: {}, { projectsOpen = false })
        }
        if (choosingAs) {
            SpaceAsSheet(chat, ref.space) { choosingAs = false }
        }
        when (sheet) {
            SpaceSheet.SPACE -> {
                // The Work board is offered from the sheet only in a one-on-one space.
                val boardOpener: (() -> Unit)? = if (spaces.people[ref.space]?.oneOnOne == true) {
                    {
                        sheet = null
                        openBoard(ref)
                    }
                } else {
                    null
                }
                // The sheet's people action clears the sheet, tells the thread, and switches to
                // the people page.
                SpaceSheetView(
                    chat,
                    ref,
                    thread,
                    board,
                    listening,
                    underWay,
                    { sheet = it },
                    {
                        sheet = null
                        thread?.peopleOpened()
                        page = SpacePage.PEOPLE
                    },
                    boardOpener,
                    { sheet = null },
                )
            }
            SpaceSheet.NEW_DISCUSSION -> NewDiscussionSheet(
                chat,
                ref.space,
                board?.chatShows ?: {},
                { sheet = null },
            )
            SpaceSheet.INVITE -> InviteSheet(chat, ref.space) { sheet = null }
            // Capabilities open in a sheet that skips the half-expanded state, and it closes by
            // clearing `sheet`.
            SpaceSheet.ADD_CAP -> ModalBottomSheet(
                onDismissRequest = { sheet = null },
                sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
                containerColor = c.bg,
            ) { SpaceAddCap(spaces, ref) { sheet = null } }
            null -> {}
        }
    }
}

/**
 * The sheet from the ☰: the space's conversations, its Work board, the archived discussions,
 * pinning, a new discussion, who is here, the listening control and find.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SpaceSheetView(
    chat: ChatModel,
    ref: SpaceDiscussionRef,
    thread: ChatThread?,
    board: SpaceFrameBoard?,
    listening: ChatListeningModel,
    underWay: CollaborationSummary?,
    open: (SpaceSheet) -> Unit,
    openPeople: () -> Unit,
    openBoard: (() -> Unit)?,
    close: () -> Unit,
) {
    val c = Chief.colors
    val spaces = chat.spaces
    val scope = spaces.scope
    val openPlace = LocalOpenPlace.current
    val name = spaces.name(ref.space)
    val here = spaces.people[ref.space]
    // Main chat comes first, then the discussions, pinned ones leading (see conversations()).
    val all = conversations(chat, ref.space)
    // Opens the chosen conversation, closes the sheet, and on the board also calls chatShows.
    val openConversation: (SpaceConversation) -> Unit = { conversation ->
        chat.openSpace(ref.space, conversation.id)
        close()
        board?.chatShows?.invoke()
    }
    ModalBottomSheet(
        onDismissRequest = close,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = c.surface,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Space.S4)
                .padding(bottom = Space.S6),
            verticalArrangement = Arrangement.spacedBy(Space.S1),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                ChiefText(
                    name,
                    ChiefType.heading.at(22f),
                    c.text,
                    Modifier
                        .weight(1f)
                        .padding(start = Space.S1)
                        .semantics { heading() },
                    2,
                )
                // Space settings is routed as in SpaceMore, but the sheet is closed first.
                Box(
                    Modifier
                        .heightIn(min = 48.dp)
                        .clickable(role = Role.Button) {
                            close()
                            if (board != null) {
                                board.settings()
                            } else {
                                spaces.choose(ref.space, ref)
                                openPlace(Place.SPACES)
                            }
                        }
                        .padding(horizontal = Space.S1),
                    contentAlignment = Alignment.Center,
                ) {
                    ChiefText("Space settings", ChiefType.uiStrong.at(14f), c.accentText)
                }
            }
            ChatSheetSection("Conversations")
            // A row is marked current only off the board. Its badge adds waiting and unread, so 2
            // waiting and 3 unread show "5", and 0 shows no badge.
            all.filter { !it.archived }.forEach { conversation ->
                val current = board == null && conversation.id == ref.discussion
                ChatSheetRow(
                    conversation.title,
                    { openConversation(conversation) },
                    selected = current,
                    description = conversationName(conversation, current),
                    leading = {
                        ChiefText("#", ChiefType.uiStrong, if (current) c.accentText else c.textSecondary)
                    },
                    trailing = {
                        val count = conversation.waiting + conversation.unread
                        if (count > 0) {
                            ChiefText("$count", ChiefType.small, if (current) c.accentText else c.textSecondary)
                        }
                    },
                )
            }
            if (openBoard != null) {
                SpaceBoardRow(underWay, openBoard)
            }
            // Restore launches unarchiveDiscussion on spaces.scope and leaves the sheet open.
            val archived = all.filter { it.archived }
            if (archived.isNotEmpty()) {
                ChatSheetSection("Archived")
                archived.forEach { conversation ->
                    ChatSheetRow(
                        conversation.title,
                        { openConversation(conversation) },
                        selected = board == null && conversation.id == ref.discussion,
                        description = "# ${conversation.title}, archived",
                        leading = { ChiefText("#", ChiefType.uiStrong, c.textSecondary) },
                        trailing = {
                            ChiefText(
                                "Restore",
                                ChiefType.small,
                                c.accentText,
                                Modifier.clickable(role = Role.Button) {
                                    scope.launch { spaces.unarchiveDiscussion(ref.space, conversation.id) }
                                },
                            )
                        },
                    )
                }
            }
            // Pinning acts on the discussion behind this window, so Main chat has no such row.
            if (!ref.isMain) {
                // The label follows the pinned flag. The sheet closes before the pin change is
                // launched.
                spaces.discussions[ref.space]?.discussion(ref.discussion)?.let { discussion ->
                    ChatSheetRow(
                        if (discussion.pinned) "Unpin discussion" else "Pin discussion",
                        {
                            close()
                            scope.launch { pinDiscussion(spaces, ref, discussion) }
                        },
                        leading = { ChiefText("⌖", ChiefType.uiStrong, c.textSecondary) },
                    )
                }
            }
            ChatSheetRow(
                "New discussion",
                { open(SpaceSheet.NEW_DISCUSSION) },
                emphasized = true,
                description = "New discussion in $name",
                leading = { ChiefText("+", ChiefType.uiStrong, c.accentText) },
            )
            ChatSheetSection("Here")
            // Missing data counts as 0. PanelWords.menuCount turns the two counts into the short
            // trailing text, while the spoken description keeps both numbers.
            val working = underWay?.working ?: 0
            val agents = here?.primaryAgentCount ?: 0
            val count = PanelWords.menuCount(working, agents)
            ChatSheetRow(
                "People & agents",
                openPeople,
                description = "People & agents, $working working, $agents agents",
                leading = { ChiefText("@", ChiefType.uiStrong, c.textSecondary) },
                trailing = { ChiefText(count, ChiefType.small, c.textSecondary) },
            )
            ChatChiefRow(listening)
            // Find appears only with a thread. It sets finding and then closes the sheet.
            if (thread != null) {
                ChatFindRow {
                    thread.finding = true
                    close()
                }
            }
            // Any notice from spaces is shown last, as a warning.
            spaces.notice?.let { notice ->
                ChatNote(notice, NoteTone.WARN)
            }
        }
    }
}

/** The space's thread and composer on its own route. */
@Composable
fun SpaceChatView(chat: ChatModel, ref: SpaceDiscussionRef, back: () -> Unit) {
    val spaces = chat.spaces
    // Holds the thread being opened for this ref; later steps read opening.thread.
    val opening = rememberSpaceThread(chat, spaces, ref)
    // Main chat leaves the route; a discussion goes back to its space's main chat.
    val leave: () -> Unit = {
        if (ref.isMain) back() else chat.openSpace(ref.space, "main")
    }
    BackHandler { leave() }
    // named may be unknown; only an explicit false below counts as unnamed.
    val named = spaces.isNamedNow(ref.space, ref.discussion)
    // An unnamed discussion is shown as a thread in main, unless a draft or reply is in progress.
    LaunchedEffect(ref, named) {
        // Redirects only a non-main discussion that is known to be unnamed and whose id passes
        // ChatApi.isUuid.
        if (!ref.isMain && named == false && ChatApi.isUuid(ref.discussion)) {
            // A draft or pending reply in this discussion's own thread keeps the discussion open
            // as it is.
            val thread = opening.thread?.takeIf { it.discussion == ref.discussion }
            if (thread != null && (thread.composer.draft.isNotBlank() || thread.composer.replyToId != null)) {
                return@LaunchedEffect
            }
            val reading = thread?.reading
            // The reading target's id is used first, then the highlighted id. After the "m-"
            // prefix is removed, the result is kept only if it passes ChatApi.isUuid; otherwise no
            // message is passed.
            val id = reading?.target?.id ?: reading?.highlighted
            val message = id?.removePrefix("m-")?.takeIf { ChatApi.isUuid(it) }
            // The discussion opens as a thread of main, at the message when one is known.
            chat.openSpace(ref.space)
            // The current thread is reused only if it is the one this route opened. Then the
            // discussion is opened as a thread of the main chat, at the message when one was
            // found.
            val known = chat.thread?.takeIf { it.id == opening.thread?.id }
            chat.openThreadInMain(known, SpaceDiscussionRef(ref.space, "main"), ref.discussion, null, message)
        }
    }
    // No board here. The frame pads for the status bar and for the union of the keyboard and
    // navigation bar insets.
    SpaceFrame(
        chat, ref, opening.thread, null,
        leave,
        Modifier.fillMaxSize().background(Chief.colors.bg)
            .statusBarsPadding()
            .windowInsetsPadding(WindowInsets.ime.union(WindowInsets.navigationBars)),
    ) { header, addCap ->
        ChatThreadsFrame(
            chat,
            opening.thread?.takeIf { ref.isMain },
            spaces.name(ref.space),
            header,
        ) {
            // Only the main chat passes its thread to ChatThreadsFrame; the body itself always
            // receives the opening state.
            SpaceThreadBody(ref, chat, spaces, opening, addCap)
        }
    }
}

/** The spoken name of a conversation row: its title, whether it is open, and its counts. */
fun conversationName(conversation: SpaceConversation, openName: Boolean): String {
    // For example, an open discussion "design" with 2 waiting and 0 unread is read as "# design,
    // open, 2 waiting for you". Zero counts are left out, and main chat gets no "#".
    val name = if (conversation.id == "main") {
        conversation.title
    } else {
        "# ${conversation.title}"
    }
    val parts = buildList {
        add(name)
        if (openName) add("open")
        if (conversation.waiting > 0) add("${conversation.waiting} waiting for you")
        if (conversation.unread > 0) add("${conversation.unread} unread")
    }
    // The postcondition requires a non-empty result; the name is always the first part.
    return parts.joinToString(", ").also {
        check(ContractKind.POSTCONDITION, it.isNotEmpty()) { "a name" }
    }
}

/**
 * Main is always "Main chat". Otherwise the known title, or else held words for the same space and
 * discussion, is prefixed with "# ". With neither, the result is "Thread".
 */
fun discussionTitle(model: ChatModel, ref: SpaceDiscussionRef): String {
    if (ref.isMain) return "Main chat"
    val held = model.spaces.heldWords
        ?.takeIf { it.space == ref.space && it.discussion == ref.discussion }
        ?.title
    val title = (knownDiscussionTitle(model, ref) ?: held)?.let { "# $it" } ?: "Thread"
    return title.also {
        check(ContractKind.POSTCONDITION, it.isNotEmpty()) { "words" }
    }
}

/**
 * Main has no discussion title. The loaded discussion record comes first, then the directory row's
 * entry; the result is null when neither knows the id.
 */
fun knownDiscussionTitle(model: ChatModel, ref: SpaceDiscussionRef): String? {
    if (ref.isMain) return null
    model.spaces.discussions[ref.space]?.discussion(ref.discussion)?.title?.let { return it }
    return model.spaces.row(ref.space)?.discussions
        ?.firstOrNull { it.id == ref.discussion }?.title
}

/**
 * Loaded discussions win over the directory. sortedByDescending on the Boolean puts pinned first,
 * so [a, b pinned, c] becomes main, b, a, c.
 */
fun conversations(model: ChatModel, spaceId: String): List<SpaceConversation> {
    model.spaces.discussions[spaceId]?.let { live ->
        val main = SpaceConversation(
            "main",
            "Main chat",
            live.mainChat.waiting,
            live.mainChat.unread,
        )
        // Pinned discussions first; the sort is stable, so each group keeps its order.
        val threads = live.discussions
            .sortedByDescending { it.pinned }
            .map { SpaceConversation(it.id, it.title, it.waiting, it.unread, it.archived) }
        return listOf(main) + threads
    }
    // Without loaded discussions, fall back to the directory row.
    val row = model.spaces.row(spaceId)
    val main = SpaceConversation(
        "main",
        "Main chat",
        row?.mainChat?.waiting ?: 0,
        row?.mainChat?.unread ?: 0,
    )
    val threads = (row?.discussions ?: emptyList()).map {
        SpaceConversation(it.id, it.title, it.tally.waiting, it.tally.unread)
    }
    return listOf(main) + threads
}

/** The sheet's Work board row, naming what is under way and any overlaps. */
@Composable
fun SpaceBoardRow(summary: CollaborationSummary?, openBoard: () -> Unit) {
    // The under-way words appear only when something is working, and the overlap words only when
    // there are overlaps. The spoken description joins whichever exist; overlaps are also shown at
    // the end in the warning colour.
    val c = Chief.colors
    val underWay = summary
        ?.takeIf { it.working > 0 }
        ?.let { UnderWayWords.working(it.working, it.atLeast) }
    val questions = summary?.overlaps
        ?.takeIf { it > 0 }
        ?.let { UnderWayWords.overlaps(it) }
    ChatSheetRow(
        "Work board",
        openBoard,
        underWay,
        description = listOfNotNull("Work board", underWay, questions).joinToString(", "),
        leading = { ChiefIconView(ChiefIcon.STREAM, c.textSecondary, 18.dp) },
        trailing = {
            if (questions != null) {
                ChiefText(questions, ChiefType.small.at(12f), c.warning, maxLines = 1)
            }
        },
    )
}
