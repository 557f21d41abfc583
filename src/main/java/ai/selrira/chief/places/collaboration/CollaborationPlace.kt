/*
 * Composes the Work board, which shows which agents are working and where, scoped to all spaces,
 * the viewer's own space or one chosen space. WorkBoardPlace keeps an account-wide follow from
 * rememberUnderWayFollow and adds a second follow for a narrowed space. While the screen is
 * resumed it reads space boards through FollowFeed, then passes the rows to LazyListScope builders
 * that append items in a fixed order: header, bar, notes, then the scope's content. Tapping a row
 * fills `opened`, which shows a sheet, and the `settings` flag on whichever follow is shown opens
 * the sharing settings. rememberUnderWayFollow ties following to lifecycle resumption and runs a
 * one-second clock that rows use for ages.
 */
package ai.selrira.chief.places.collaboration

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.CollaborationParticipant
import ai.selrira.chief.client.places.CollaborationScope
import ai.selrira.chief.client.places.SpaceBoardPage
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.keepGoing
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.places.LocalPeople
import ai.selrira.chief.places.chat.ChatModel
import ai.selrira.chief.places.chat.ChatProgress
import ai.selrira.chief.places.chat.FollowFeed
import ai.selrira.chief.places.spaces.SpaceDiscussionRef
import ai.selrira.chief.places.spaces.SpaceFrame
import ai.selrira.chief.places.spaces.SpaceFrameBoard
import ai.selrira.chief.shell.BoardScope
import ai.selrira.chief.shell.LocalOpenPlace
import ai.selrira.chief.shell.LocalShellAccount
import ai.selrira.chief.shell.Place
import ai.selrira.chief.shell.PlaceHeader
import ai.selrira.chief.theme.AgentFace
import ai.selrira.chief.theme.AgentMark
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.FacePerson
import ai.selrira.chief.theme.ManageListWidth
import ai.selrira.chief.theme.ManageMore
import ai.selrira.chief.theme.MenuAction
import ai.selrira.chief.theme.PillTone
import ai.selrira.chief.theme.StatePill
import ai.selrira.chief.theme.Tokens.Space
import ai.selrira.chief.theme.rememberAnimationsOn
import ai.selrira.chief.theme.rememberPrimed
import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Opens a run's conversation, where the host provides a way to. */
val LocalOpenRunConversation: ProvidableCompositionLocal<((String) -> Unit)?> = staticCompositionLocalOf { null }

/** The centred, width-capped column every row of the board is laid out in. */
val UnderWayColumn: Modifier
    get() = Modifier
        .fillMaxWidth()
        .wrapContentWidth(Alignment.CenterHorizontally)
        .widthIn(max = ManageListWidth + Space.S4 * 2)
        .fillMaxWidth()
        .padding(horizontal = Space.S4)

/**
 * Renders the board for the chosen scope. A Space scope naming the viewer's own space is shown as
 * Yours. A narrowed space that is not one-to-one is wrapped in SpaceFrame beside its discussion;
 * every other case gets the plain board with its own header.
 */
@Composable
fun WorkBoardPlace(
    api: ChiefApi,
    accountKey: String,
    chat: ChatModel,
    scope: BoardScope,
    choose: (BoardScope) -> Unit,
    linkedView: String? = null,
    viewShown: () -> Unit = {},
    openSpace: (String) -> Unit = {},
    chatWithChief: () -> Unit = {},
    openRun: (String) -> Unit = {},
    openDiscussion: (String) -> Unit = {},
    openSpaceSettings: (String) -> Unit = {},
    opening: String? = null,
) {
    // This follow is keyed on api and accountKey with a null space, so signing in as someone else
    // creates a fresh model rather than reusing the old one.
    val follow = rememberUnderWayFollow(api, accountKey, null)
    val model = follow.model
    val sync = chat.spaces.sync
    // Both readers are rebuilt whenever the follow or the sync object changes, so their reads
    // start empty for a new account. Both share chat's sync.
    val spaces = remember(follow, sync) { UnderWaySpaces().also { it.sync = sync } }
    val yours = remember(follow, sync) { YourSpaceBoard().also { it.sync = sync } }
    // Pairs the sheet's contents with the id of the section the row came from, which the sheet's
    // open-section action needs. It resets to null when the follow is recreated.
    var opened by remember(follow) { mutableStateOf<Pair<UnderWayOpened, String?>?>(null) }
    val colors = Chief.colors
    val openPlace = LocalOpenPlace.current
    val column = UnderWayColumn
    // Board items the viewer's own agents are working on.
    val ownAgents = model.participants.mapNotNull { row ->
        row.boardItem?.takeIf { it.personal }?.id
    }
        .toSet()
    // Only read while the screen is resumed and someone is signed in.
    if (follow.resumed && accountKey.isNotEmpty()) {
        // Passes the Your-space board paired with the own-agent item ids, plus isWorkChange, to
        // FollowFeed. The feed's block re-reads that board from the api.
        FollowFeed(yours to ownAgents, ::isWorkChange) { yours.read(api) }
    }
    // Only a Board read counts. Any other state leaves page, spaceId and yourSpace null, so the
    // Yours scope adds no section and the viewer's space id stays unknown.
    val read = yours.state as? YourSpaceBoard.Read.Board
    val page: SpaceBoardPage? = read?.page
    val spaceId = page?.spaceId
    val yourSpace = page?.let { yourSpaceUnderWay(it, model.participants, follow.now) }
    // A space scope that points at Your space is shown as Your space.
    val shown = if (scope is BoardScope.Space && scope.id == spaceId) BoardScope.Yours else scope
    val narrowed = (shown as? BoardScope.Space)?.id
    val named = model.spaces.map { it.id to it.name }
    // The name comes from the listed spaces first, then from chat.spaces. A blank or missing name
    // falls back, so a narrowed "s1" whose name is "" shows as "This space".
    val spaceName = narrowed?.let { id ->
        (named.firstOrNull { it.first == id }?.second ?: chat.spaces.name(id))?.takeUnless { it.isBlank() }
    } ?: "This space"
    // Caps the All scope at the first 24 listed spaces. Only these are read and shown there.
    val listed = model.spaces.take(24)
    // The "All" scope reads every listed space up front.
    if (shown == BoardScope.All && follow.resumed && listed.isNotEmpty()) {
        FollowFeed(spaces to listed, ::isWorkChange) { spaces.readAll(api, listed) }
    }
    // Built for every scope, because its empty flag also drives the animation priming below.
    val everything = everythingUnderWay(model.spaces, spaces.reads, model.participants, follow.now)
    // The selected space's own participants, under their own follow.
    val space = if (narrowed == null) null else rememberUnderWayFollow(api, accountKey, narrowed)
    // Holds a request, either settings or older work, that must wait until the narrowed follow
    // exists. The effect below clears it once narrowing ends.
    var then by remember { mutableStateOf<WhenNarrowed?>(null) }
    LaunchedEffect(narrowed) {
        if (narrowed == null) then = null
    }
    if (space != null) {
        val spaceModel = space.model
        // Rekeyed on the request and on spaceModel.older. SETTINGS applies at once, while OLDER
        // waits until the model reports older work and then fires on that change.
        LaunchedEffect(space, then, spaceModel.older) {
            when (then) {
                WhenNarrowed.SETTINGS -> {
                    space.settings = true
                    then = null
                }
                WhenNarrowed.OLDER -> if (spaceModel.older) {
                    // Consume the ask before loading, so a repeated effect does not load again.
                    then = null
                    space.perform { spaceModel.loadOlder(api) }
                }
                null -> Unit
            }
        }
        // Suggestions are asked for only once the server has answered that nothing is followed.
        val noneFollowed = spaceModel.repositoriesRead && spaceModel.repositories.isEmpty()
        // Keyed on noneFollowed, so suggestions load when the flag turns true for a model and are
        // not asked for again while it stays true.
        LaunchedEffect(spaceModel, noneFollowed) {
            if (noneFollowed) spaceModel.loadSuggestions(api)
        }
    }
    val animated = rememberAnimationsOn() && rememberPrimed(!everything.empty)
    // Section rows get an audience from `spaces`. Rows from spaceSection pass a null section, so
    // their audience is null and their sheet never offers stop or open-section.
    val open: (CollaborationParticipant, UnderWaySection?) -> Unit = { row, section ->
        val audience = section?.let { spaces.audience(it.id) }
        opened = UnderWayOpened(row, section?.name, audience, model.machine(row), row.resources) to section?.id
    }
    val views = rememberWorkingView()
    // Runs once per linked value. A name WorkingView.of does not recognise is ignored, but
    // viewShown is still called, so the link is consumed either way.
    LaunchedEffect(linkedView) {
        if (linkedView == null) return@LaunchedEffect
        WorkingView.of(linkedView)?.let(views::choose)
        viewShown()
    }
    // The space whose discussion "Discussion ›" opens. It is null for All, and for Yours it stays
    // null until Your space has been read.
    val boardSpace = when (shown) {
        BoardScope.All -> null
        BoardScope.Yours -> spaceId
        is BoardScope.Space -> shown.id
    }
    val picker: @Composable () -> Unit = {
        WorkBoardPicker(shown, named, spaceId != null || shown == BoardScope.Yours, spaceName) { choose(it) }
    }
    val switcher: @Composable () -> Unit = { WorkingSwitch(views) }
    // A one-to-one space keeps the plain board; other spaces are framed with their discussion.
    val frameSpace = narrowed?.takeUnless { chat.spaces.people[it]?.oneOnOne == true }
    // Maps a picked id to a scope: null becomes All, the viewer's space id becomes Yours, and any
    // other id, such as "s2", becomes Space("s2").
    val pick: (String?) -> Unit = { id ->
        choose(if (id == null) BoardScope.All else if (id == spaceId) BoardScope.Yours else BoardScope.Space(id))
    }
    // When narrowed, liveness comes from the space's own follow, since that connection is the one
    // filling the list.
    val live = if (space != null) {
        space.model.following && space.model.connected
    } else {
        model.following && model.connected
    }
    // Target of the settings flag and of actions, so settings and the sheet act on the same follow
    // as the list being shown.
    val shownFollow = space ?: follow
    val bar: @Composable () -> Unit = {
        Row(column, horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            picker()
            switcher()
        }
    }
    val listState = rememberLazyListState()
    // SpaceFrame supplies a header when framed; null means the board draws UnderWayHeader itself.
    // The "header" and "bar" keys keep those two items stable while the rest of the list changes.
    val board: @Composable (header: (@Composable () -> Unit)?) -> Unit = { header ->
        LazyColumn(Modifier.fillMaxSize(), state = listState) {
            item(key = "header") {
                if (header != null) {
                    header()
                } else {
                    // The sessions action is passed as the trailing lambda, so spaceSettings stays
                    // null here and the menu has no "Space settings" entry. The subtitle appears
                    // only when a space is narrowed.
                    UnderWayHeader(live, spaceName.takeIf { narrowed != null }, { shownFollow.settings = true }) {
                        openPlace(Place.SESSIONS)
                    }
                }
            }
            item(key = "bar") { bar() }
            // Notes always come from the account-wide follow, even when a space is narrowed.
            underWayNotes(this, follow, accountKey, column)
            when (shown) {
                BoardScope.All -> underWayEverything(this, everything, follow.now, column, animated, open, pick)
                // Before Your space has been read, this scope adds nothing after the notes.
                BoardScope.Yours -> if (yourSpace != null) {
                    yourSpaceSection(this, chat, yourSpace, column, chatWithChief, openRun, opening)
                }
                is BoardScope.Space -> if (space != null) {
                    spaceSection(
                        this, chat, space, api, shown.id, spaceName, column, openRun,
                        { boardSpace?.let(openDiscussion) }, opening,
                    ) { row -> open(row, null) }
                }
            }
        }
    }
    // Created outside the key(frameSpace) block and stores the board's saveable state under
    // "board".
    val kept = rememberSaveableStateHolder()
    if (frameSpace == null) {
        board(null)
    } else {
        // Restarts the frame's composition, including its remembered state, whenever the framed
        // space changes.
        key(frameSpace) {
            val conversations = { openPlace(Place.CONVERSATIONS) }
            // The frame shows the space's "main" discussion.
            val ref = SpaceDiscussionRef(frameSpace, "main")
            val status: @Composable () -> Unit = { UnderWayStatus(live) }
            val frameBoard = SpaceFrameBoard(
                status,
                { openDiscussion(frameSpace) },
                listOf(
                    MenuAction("Sharing settings", perform = { shownFollow.settings = true }),
                    MenuAction(Place.SESSIONS.title, perform = { openPlace(Place.SESSIONS) }),
                ),
                { openSpaceSettings(frameSpace) },
                conversations,
                {
                    // Calls openMemoryNext on chat.spaces for this space before opening its
                    // settings.
                    chat.spaces.openMemoryNext(frameSpace)
                    openSpaceSettings(frameSpace)
                },
            )
            SpaceFrame(
                chat,
                ref,
                null,
                frameBoard,
                {
                    // Puts chat focus on the list before switching to conversations.
                    chat.focus = ChatModel.Focus.LIST
                    conversations()
                },
                Modifier.fillMaxSize().background(colors.bg).statusBarsPadding().imePadding(),
            ) { header, _ ->
                kept.SaveableStateProvider("board") { board(header) }
            }
        }
    }
    opened?.let { (sheet, sectionId) ->
        val sheetFollow = space ?: follow
        val audience = sheet.audience
        // Only the viewer's own agent, reached through a space, can be stopped from the sheet.
        val stop: (() -> Unit)? = if (sheet.row.viewerOwnsContext && audience != null) {
            {
                // Clears the sheet before the action runs, so it closes at once instead of waiting
                // for the stop to finish.
                opened = null
                sheetFollow.performAndRead {
                    model.stop(api, sheet.row, audience)
                    // After stopping through a narrowed follow, drops what `spaces` holds for that
                    // audience.
                    if (space != null) spaces.forget(audience)
                }
            }
        } else {
            null
        }
        val openSection: (() -> Unit)? = sectionId?.let { id ->
            {
                opened = null
                openSpace(id)
            }
        }
        // Ages use the account clock. The acting flag comes from the follow the sheet acts
        // through, and the dismiss action clears `opened`.
        UnderWaySheet(sheet, api, follow.now, sheetFollow.model.acting, stop, openSection) { opened = null }
    }
    // The settings dialog belongs to whichever follow is shown, and closing it lowers that
    // follow's flag.
    if (shownFollow.settings) {
        UnderWaySettings(shownFollow.model, api, shownFollow::performAndRead) { shownFollow.settings = false }
    }
}

/**
 * Returns a follow whose model follows only while the screen is resumed and someone is signed in,
 * and resets when signed out. A new api, account or space gives a new follow, while the coroutine
 * scope survives those changes.
 */
@Composable
internal fun rememberUnderWayFollow(
    api: ChiefApi,
    accountKey: String,
    space: String?,
): UnderWayFollow {
    val scope = rememberCoroutineScope()
    val follow = remember(api, accountKey, space) { UnderWayFollow(CollaborationModel(), scope) }
    // Following pauses while the screen is not resumed.
    val owner = LocalLifecycleOwner.current
    DisposableEffect(owner, follow) {
        // Read once up front, then kept current by the observer on every lifecycle event.
        follow.resumed = owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        val observer = LifecycleEventObserver { _, _ ->
            try {
                follow.resumed = owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            } catch (e: Throwable) {
                if (!Boundary.contains(e)) throw e
                Boundary.workEnded()
            }
        }
        owner.lifecycle.addObserver(observer)
        onDispose { owner.lifecycle.removeObserver(observer) }
    }
    DisposableEffect(follow) {
        // Marks the follow not resumed when it leaves composition or is replaced, which stops the
        // clock loop and the follow effect's work.
        onDispose { follow.resumed = false }
    }
    // Restarts when resumed or refresh changes, and "Try again" increments refresh. When the
    // screen pauses with an account still present, no branch runs, so the previous follow
    // coroutine is simply cancelled by the restart.
    LaunchedEffect(follow, follow.resumed, follow.refresh) {
        if (follow.resumed && accountKey.isNotEmpty()) {
            keepGoing { follow.model.follow(api, accountKey, space) }
        } else if (accountKey.isEmpty()) {
            follow.model.reset()
        }
    }
    // A once-a-second clock for the rows' ages while resumed.
    LaunchedEffect(follow, follow.resumed) {
        // Each tick moves now forward by about 1000 ms of elapsedRealtime, which keeps counting
        // through device sleep. The loop ends on pause or cancellation.
        while (follow.resumed && isActive) {
            follow.now = SystemClock.elapsedRealtime()
            delay(1000)
        }
    }
    return follow
}

/**
 * Appends notices in order: the sign-in prompt, a board failure with retry, the sharing-off
 * notice, then the last action failure. Only the sharing-off item has a key.
 */
private fun underWayNotes(
    scope: LazyListScope,
    follow: UnderWayFollow,
    accountKey: String,
    column: Modifier,
) {
    val model = follow.model
    if (accountKey.isEmpty()) {
        scope.item { ChiefText("Sign in to see who is working.", ChiefType.body, Chief.colors.text, column) }
    }
    // A whole-board failure, with a way to try again; not shown while following still works.
    model.failure?.takeUnless { model.following }?.let { failure ->
        scope.item {
            Column(column, verticalArrangement = Arrangement.spacedBy(Space.S2)) {
                ChiefText(
                    when (failure.code) {
                        ChiefError.Code.UNKNOWN_TOOL -> "This Chief server needs an update for the Work board."
                        else -> failure.message ?: "The Work board can't load right now."
                    },
                    ChiefType.small,
                    Chief.colors.danger,
                )
                // Incrementing refresh restarts the follow effect in rememberUnderWayFollow.
                ChiefButton({ follow.refresh++ }, ButtonKind.SECONDARY, true) {
                    ChiefText("Try again", ChiefType.uiStrong, Chief.colors.text)
                }
            }
        }
    }
    // The off notice appears only when sharing is known to be off.
    if (model.enabled == false) {
        scope.item(key = "sharing-off") {
            ChiefText(
                "Your agents aren't sharing their work. You can turn this on from the ⋯ menu.",
                ChiefType.small,
                Chief.colors.textSecondary,
                column,
            )
        }
    }
    // Shown beside the list rather than in place of it.
    model.actionFailure?.let { failure ->
        scope.item { ChiefText(failure.message ?: "That didn't work.", ChiefType.small, Chief.colors.danger, column) }
    }
}

/**
 * Adds one item keyed "your-space" for the viewer's space, with "Chat with Chief ›" as its action.
 */
private fun yourSpaceSection(
    scope: LazyListScope,
    chat: ChatModel,
    section: YourSpaceSection,
    column: Modifier,
    chatWithChief: () -> Unit,
    openRun: (String) -> Unit,
    opening: String? = null,
) {
    scope.item(key = "your-space") {
        WorkBoardSection(chat, section.spaceId, "Your space", true, "Chat with Chief ›", chatWithChief, openRun, column, opening = opening)
    }
}

/**
 * Appends, in order: the space card, the repository setup, the participation notice, the
 * first-page progress, paging, and the coverage note.
 */
private fun spaceSection(
    scope: LazyListScope,
    chat: ChatModel,
    follow: UnderWayFollow,
    api: ChiefApi,
    spaceId: String,
    spaceName: String,
    column: Modifier,
    openRun: (String) -> Unit,
    discussion: () -> Unit,
    opening: String?,
    open: (CollaborationParticipant) -> Unit,
) {
    val model = follow.model
    val now = follow.now
    // True only after the server has answered, so an unread list never shows the setup prompt.
    val needsRepositories = model.repositoriesRead && model.repositories.isEmpty()
    scope.item(key = "space:$spaceId") {
        // Collapsed by default, and reset whenever the follow changes.
        var expanded by remember(follow) { mutableStateOf(false) }
        // While expanded, agents on the shared board are listed under its items instead.
        val sharedId = (model.scope as? CollaborationScope.Space)?.sharedId?.takeIf { expanded }
        // Working now with something to show, or described within the last day.
        val recent: (CollaborationParticipant) -> Boolean = { row ->
            if (row.active(now)) {
                row.described || row.resources.isNotEmpty()
            } else {
                // A row that is not active stays only if it has a description and is under a day
                // old. One 3 hours old (10,800,000 ms) stays, one 25 hours old is dropped, and an
                // unknown age counts as Long.MAX_VALUE, so it is dropped.
                row.described && (row.ageMillis(now) ?: Long.MAX_VALUE) < 86_400_000L
            }
        }
        val working = UnderWayWords.newestFirst(
            model.participants.filter { (sharedId == null || !it.onBoard(sharedId)) && recent(it) },
            now,
        )
        val onBoard: Map<String, List<CollaborationParticipant>> = if (sharedId == null) {
            emptyMap()
        } else {
            // Grouped by lowercased item id, and `faces` lowercases its lookup too, so matching
            // ignores case. The !! relies on onBoard holding only for rows that have a board item.
            model.participants.filter { it.onBoard(sharedId) }.groupBy { it.boardItem!!.id.lowercase() }
        }
        val people = LocalPeople.current
        // Distinct, lowercased and sorted, so the effect key stays equal whatever the row order.
        // Owners are read again only when that set, the people source or the scope changes.
        val owners = model.participants.map { it.ownerId.lowercase() }.distinct().sorted()
        LaunchedEffect(people, model.scope, owners) {
            model.readOwners(api, people, owners)
        }
        // Each card is paired with its overlap line. The cards are passed only while the section
        // is expanded.
        val nowRows = working.map { row ->
            row.id to @Composable {
                UnderWayCard(row, now) { open(row) }
                OverlapLine(model.overlap(row))
            }
        }
        val faces: @Composable (String) -> Unit = { itemId ->
            onBoard[itemId.lowercase()]?.let { rows ->
                Row(horizontalArrangement = Arrangement.spacedBy(Space.S2)) {
                    rows.forEach { UnderWayFace(it) }
                }
            }
        }
        WorkBoardSection(
            chat,
            spaceId,
            spaceName,
            false,
            "Discussion ›",
            discussion,
            openRun,
            column,
            if (expanded) nowRows else emptyList(),
            faces,
            { expanded = it },
            model.repositories,
            { follow.settings = true },
            opening = opening,
        )
    }
    // Picking a repository calls model.repository with false, then reads again through the follow.
    if (needsRepositories) {
        scope.item(key = "setup") {
            UnderWaySetup(model, column) { repo -> follow.performAndRead { model.repository(repo, false, api) } }
        }
    }
    // Shown only when participation is known to be false; null shows nothing.
    if (model.participation == false) {
        scope.item(key = "participation") {
            ChiefText("You aren't taking part here. You can turn this on from the ⋯ menu.", ChiefType.small, Chief.colors.textSecondary, column)
        }
    }
    // Only before the first page arrives.
    if (model.loading && model.participants.isEmpty()) {
        scope.item(key = "reading") { ChatProgress("Reading who is working…", column) }
    }
    underWayMore(scope, model, follow, api, column)
    // The coverage note is hidden only while the setup prompt shows and no participants have
    // arrived.
    if (!needsRepositories || model.participants.isNotEmpty()) {
        scope.item(key = "coverage") {
            ChiefText(
                "Only shows agents that report here, so it may not be everyone.",
                ChiefType.small.at(12f),
                Chief.colors.textMuted,
                column.testTag("collaboration-coverage"),
            )
        }
    }
}

/** Paging past the first page, and a note on how far overlap was checked. */
private fun underWayMore(scope: LazyListScope, model: CollaborationModel, follow: UnderWayFollow, api: ChiefApi, column: Modifier) {
    // "Show more" takes priority over older work. The click checks model.more again at tap time to
    // choose which load to run.
    val label = when {
        model.more != null -> "Show more"
        model.older -> "Show older work"
        else -> null
    }
    if (label != null) {
        scope.item(key = "more") {
            ChiefButton(
                { follow.perform { if (model.more != null) model.loadMore(api) else model.loadOlder(api) } },
                ButtonKind.QUIET,
                true,
                enabled = !model.readingMore,
                modifier = column.testTag("collaboration-more"),
            ) { ChiefText(label, ChiefType.uiStrong, Chief.colors.text) }
        }
    }
    // The note appears while more pages remain or when the model is narrowed. Its wording depends
    // on whether older work has been read.
    if (model.more != null || model.narrowed) {
        scope.item(key = "overlap-coverage") {
            val text = when {
                model.more != null -> "This is the newest work so far, so overlap is checked only against what's shown."
                model.olderRead -> "Overlap is checked against work with a description and agents that reported in the last hour."
                else -> "Overlap is checked against work with a description and agents that reported in the last hour, not against older work."
            }
            ChiefText(text, ChiefType.small.at(12f), Chief.colors.textMuted, column.testTag("collaboration-overlap-coverage"))
        }
    }
}

/**
 * A face for one participant. Other people's agents use the owner's name and a picture from
 * LocalPeople, falling back to the row's own picture.
 */
@Composable
fun UnderWayFace(row: CollaborationParticipant) {
    // The viewer's own agent wears the signed-in account's face.
    val own = if (row.viewerOwnsContext) LocalShellAccount.current?.person?.face else null
    val person = own ?: FacePerson(
        UnderWayWords.ownerName(row),
        LocalPeople.current?.picture(row.ownerId) ?: row.ownerPicture,
        row.viewerOwnsContext,
    )
    AgentFace(AgentMark.Icon(ChiefIcon.AGENT), person, 28.dp)
}

/**
 * listOfNotNull drops the "Space settings" entry when no action is given, so the menu has two or
 * three entries.
 */
@Composable
fun UnderWayHeader(
    live: Boolean,
    spaceName: String?,
    settings: () -> Unit,
    spaceSettings: (() -> Unit)? = null,
    sessions: () -> Unit,
) {
    val more = listOfNotNull(
        MenuAction("Sharing settings", perform = settings),
        spaceSettings?.let { MenuAction("Space settings", perform = it) },
        MenuAction(Place.SESSIONS.title, perform = sessions),
    )
    PlaceHeader(
        Place.BOARD,
        trailing = {
            UnderWayStatus(live)
            ManageMore(more, "More for ${Place.BOARD.title}", Modifier.testTag("collaboration-settings"))
        },
        subtitle = spaceName,
    )
}

@Composable
private fun UnderWayStatus(live: Boolean) {
    // A green live pill when following is connected, otherwise a plain reconnecting pill.
    if (live) StatePill("Live", PillTone.OK, true) else StatePill("Reconnecting…", PillTone.PLAIN)
}

/** Overlap, said on the card in the warning colour. */
@Composable
private fun OverlapLine(summary: String?) {
    // A null summary draws nothing.
    val summary = summary ?: return
    ChiefText(summary, ChiefType.uiStrong.at(13f), Chief.colors.warning, Modifier.padding(start = 60.dp, bottom = Space.S2))
}
