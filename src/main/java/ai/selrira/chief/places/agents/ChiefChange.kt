package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.AgentKind
import ai.selrira.chief.client.places.AgentSpace
import ai.selrira.chief.client.places.RoutingPreference
import ai.selrira.chief.client.places.CloudPanel
import ai.selrira.chief.client.places.agentsPlace
import ai.selrira.chief.client.places.cloud
import ai.selrira.chief.client.places.KeyService
import ai.selrira.chief.client.places.routing
import ai.selrira.chief.client.places.setCloud
import ai.selrira.chief.client.places.asksForMe
import ai.selrira.chief.client.places.spaces
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.places.PlaceIcon
import ai.selrira.chief.places.PlaceRead
import ai.selrira.chief.places.placeAttempt
import ai.selrira.chief.places.spaces.AddToSpaceSheet
import ai.selrira.chief.places.spaces.EditAgentSheet
import ai.selrira.chief.places.spaces.LocalSpacesModel
import ai.selrira.chief.shell.LocalOpenPlace
import ai.selrira.chief.shell.LocalShellAccount
import ai.selrira.chief.shell.Place
import ai.selrira.chief.theme.AgentFace
import ai.selrira.chief.theme.AgentMark
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefSheet
import ai.selrira.chief.theme.ChiefStatus
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.DetailHeader
import ai.selrira.chief.theme.DetailLine
import ai.selrira.chief.theme.DetailTopBar
import ai.selrira.chief.theme.FacePerson
import ai.selrira.chief.theme.Glyph
import ai.selrira.chief.theme.ManageList
import ai.selrira.chief.theme.ManageSection
import ai.selrira.chief.theme.MenuAction
import ai.selrira.chief.theme.PageRow
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.util.Locale
import kotlin.coroutines.coroutineContext

/** Your Chief's detail page: where it answers, the spaces it answers in,
 *  its routing and its connections. */
@Composable
fun ChiefChangePage(
    model: AgentsModel,
    api: ChiefApi,
    openConversation: (String?) -> Unit,
    onBack: () -> Unit = { model.pop() },
) {
    val colors = Chief.colors
    val scope = rememberCoroutineScope()
    val openPlace = LocalOpenPlace.current
    val spaces = LocalSpacesModel.current
    val accountValue = LocalShellAccount.current
    // With no signed-in account, or an account whose person has no face, the header falls back to
    // a generic "You" face.
    val you =
        accountValue?.person?.face ?: FacePerson("You", null, true)

    // Held as states of their own where the routing disclosure shares them.
    val cloudState = remember { mutableStateOf<CloudPanel?>(null) }
    var cloud by cloudState
    // Error from the last cloud-panel read. A successful read clears it, and while no panel has
    // loaded it hides the cloud row in section 1.
    var failure by remember { mutableStateOf<ChiefError?>(null) }
    val busyState = remember { mutableStateOf(false) }
    // True only while turnCloud runs. The cloud row then shows no Turn on/off label and ignores
    // taps.
    var busy by busyState
    val saidState = remember { mutableStateOf<String?>(null) }
    // Message left by the last cloud switch, shown under section 1. ChiefChangeDisclosureContent
    // receives saidState as well.
    var said by saidState
    // Set only when a cloud switch fails and its error names an openUrl; it is rendered as
    // AgentsFinishLink.
    var saidLink by remember { mutableStateOf<String?>(null) }
    val routingState = remember { mutableStateOf<List<RoutingPreference>?>(null) }
    // Null until the first routing read returns. routingFailure holds only the error's message
    // text, not the ChiefError itself.
    var routing by routingState
    val routingFailureState = remember { mutableStateOf<String?>(null) }
    var routingFailure by routingFailureState
    // What went wrong reading the sessions unfinished cloud work may continue in.
    val sessionsFailure = remember { mutableStateOf<String?>(null) }
    // Null means the spaces have not been read yet. Together with spacesUnread it separates
    // "loading" from "failed" in section 2 and in the add sheet.
    var inSpaces by remember { mutableStateOf<List<AgentSpace>?>(null) }
    var spacesUnread by remember { mutableStateOf(false) }
    // Which sheet is open over the page; null means none.
    var sheet by remember { mutableStateOf<ChiefSheetOpen?>(null) }

    // A failure the boundary reports sets a "went wrong" error while the
    // coroutine is still active; the throwable is always rethrown.
    suspend fun read(withSessions: Boolean) {
        val context = coroutineContext
        // Failures that come back as PlaceRead.Failed are handled by the when below; the catch
        // only sees what placeAttempt itself throws.
        val got = try {
            placeAttempt { api.agentsPlace.cloud(withSessions) }
        } catch (e: Throwable) {
            try {
                if (Boundary.fails(e)) {
                    try {
                        // Writing state can itself throw. Such a throwable is dropped only when
                        // Boundary.contains(inner) holds, so e is still what gets rethrown.
                        if (context.isActive) failure = ChiefError.wentWrong()
                    } catch (inner: Throwable) {
                        if (!Boundary.contains(inner)) throw inner
                    }
                }
                throw e
            } catch (cancelled: CancellationException) {
                if (context.isActive) {
                    try {
                        failure = ChiefError.wentWrong()
                    } catch (inner: Throwable) {
                        if (!Boundary.contains(inner)) throw inner
                    }
                }
                throw cancelled
            }
        }
        // Got replaces the panel and clears the error. Failed keeps any earlier panel, so the
        // retry note in section 1 appears only while no panel has been read.
        when (got) {
            is PlaceRead.Got -> { cloud = got.got; failure = null }
            is PlaceRead.Failed -> failure = got.error
        }
    }

    // Same shape as read, but a failure lands in routingFailure as message text, which the routing
    // disclosure reads through routingFailureState.
    suspend fun readRouting() {
        val context = coroutineContext
        val got = try {
            placeAttempt { api.agentsPlace.routing() }
        } catch (e: Throwable) {
            try {
                if (Boundary.fails(e)) {
                    try {
                        if (context.isActive) routingFailure = ChiefError.wentWrong().message
                    } catch (inner: Throwable) {
                        if (!Boundary.contains(inner)) throw inner
                    }
                }
                throw e
            } catch (cancelled: CancellationException) {
                if (context.isActive) {
                    try {
                        routingFailure = ChiefError.wentWrong().message
                    } catch (inner: Throwable) {
                        if (!Boundary.contains(inner)) throw inner
                    }
                }
                throw cancelled
            }
        }
        // Got clears routingFailure, so a successful re-read removes a stale message from the
        // disclosure.
        when (got) {
            is PlaceRead.Got -> { routing = got.got; routingFailure = null }
            is PlaceRead.Failed -> routingFailure = got.error.message
        }
    }

    // Same shape as read, but a failure is recorded only as the spacesUnread flag. inSpaces is
    // never cleared, so an earlier list survives a failed re-read.
    suspend fun readSpaces() {
        val context = coroutineContext
        val got = try {
            placeAttempt { api.agentsPlace.spaces("chief") }
        } catch (e: Throwable) {
            try {
                if (Boundary.fails(e)) {
                    try {
                        if (context.isActive) spacesUnread = true
                    } catch (inner: Throwable) {
                        if (!Boundary.contains(inner)) throw inner
                    }
                }
                throw e
            } catch (cancelled: CancellationException) {
                if (context.isActive) {
                    try {
                        spacesUnread = true
                    } catch (inner: Throwable) {
                        if (!Boundary.contains(inner)) throw inner
                    }
                }
                throw cancelled
            }
        }
        // A failure after an earlier success leaves inSpaces as it was. Section 2 keeps showing
        // that list, because its retry row needs inSpaces to be null.
        when (got) {
            is PlaceRead.Got -> { inSpaces = got.got; spacesUnread = false }
            is PlaceRead.Failed -> spacesUnread = true
        }
    }

    // busy is raised first and lowered in finally, so the toggle comes back even when the call
    // throws or the coroutine is cancelled.
    suspend fun turnCloud(on: Boolean) {
        busy = true
        try {
            // Drops the link from an earlier failed switch, so a success never shows it.
            saidLink = null
            val context = coroutineContext
            val done = try {
                placeAttempt { api.agentsPlace.setCloud(on) }
            } catch (e: Throwable) {
                try {
                    if (Boundary.fails(e)) {
                        try {
                            if (context.isActive) said = ChiefError.wentWrong().message
                        } catch (inner: Throwable) {
                            if (!Boundary.contains(inner)) throw inner
                        }
                    }
                    throw e
                } catch (cancelled: CancellationException) {
                    if (context.isActive) {
                        try {
                            said = ChiefError.wentWrong().message
                        } catch (inner: Throwable) {
                            if (!Boundary.contains(inner)) throw inner
                        }
                    }
                    throw cancelled
                }
            }
            when (done) {
                is PlaceRead.Got -> {
                    cloud = done.got
                    // Example: turning the cloud off returns a panel whose state is "off", giving
                    // "Chief in the cloud is off."; any other returned state gives the "answers
                    // for you" sentence.
                    said = if (done.got?.state == "off") "Chief in the cloud is off." else "Chief in the cloud answers for you while no computer of yours does."
                }
                is PlaceRead.Failed -> { said = done.error.message; saidLink = done.error.openUrl }
            }
            // The overview is reloaded after either outcome, so the summary in section 1 follows
            // the switch. It is skipped when the call threw.
            model.load(api)
        } finally {
            busy = false
        }
    }

    // Keyed on api.server. The three reads are launched as separate children, so a slow or failing
    // one holds back neither of the others.
    LaunchedEffect(api.server) {
        launch { read(withSessions = true) }
        launch { readRouting() }
        launch { readSpaces() }
    }

    val summary = model.overview?.yourChief
    // The raw status words are mapped through ChiefStatus.of, and WAITING_ON is turned into null,
    // so the header shows no status for it.
    val status = summary?.status?.words?.let { raw -> ChiefStatus.of(raw).takeUnless { it == ChiefStatus.WAITING_ON } }
    // Before the overview loads, a generic line is shown. A FAILED status shows summary.answers
    // even when summary.line exists. Otherwise line wins and answers is the fallback.
    val line =
        when {
            summary == null -> "Answers from a computer of yours, or Chief in the cloud"
            status == ChiefStatus.FAILED -> summary.answers
            else -> summary.line ?: summary.answers
        }
    // Both actions are built on every composition; "Add to a space" opens the same pick sheet as
    // the section 2 prompt.
    val menu = listOf(
        MenuAction("Add to a space") { sheet = ChiefSheetOpen.Add },
        MenuAction("Activity") { openPlace(Place.ACTIVITY) },
    )

    Column(
        Modifier
            .fillMaxSize()
            .background(colors.bg)
            .statusBarsPadding(),
        horizontalAlignment = Alignment.Start,
    ) {
        DetailTopBar("Agents", "Your Chief", menu, onBack)
        Column(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(start = Tokens.Space.s4, end = Tokens.Space.s4, bottom = Tokens.Space.s8),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s5),
            horizontalAlignment = Alignment.Start,
        ) {
            DetailHeader(
                "Your Chief",
                { AgentFace(AgentMark.of(true), you, 44.dp) },
                status,
                { DetailLine(line) },
                {
                    // Null asks openConversation for no particular conversation.
                    ChiefButton({ openConversation(null) }, ButtonKind.PRIMARY, true) {
                        ChiefText("Chat", ChiefType.label, Chief.colors.onAccent)
                    }
                },
            )

            ManageSection("1 · Where Your Chief answers") {
                val rows = ArrayList<@Composable () -> Unit>()
                // The computers currently answering for Your Chief, taken from the overview
                // summary; empty before the overview loads.
                val held = summary?.from.orEmpty()
                if (held.isNotEmpty()) {
                    held.forEach { computer ->
                        rows.add {
                            // The name comes from the overview's full computer list when its
                            // lowercased device id matches, else from the entry itself. Example:
                            // deviceId "AB12" looks up key "ab12".
                            PageRow(
                                title = computerNames(model)[computer.deviceId.lowercase(Locale.ROOT)] ?: computer.name,
                                leading = { RowLead(ChiefIcon.SPEECH_BUBBLE) },
                            )
                        }
                    }
                } else {
                    // With no computer answering, the summary's answers text is shown under a
                    // cloud row.
                    rows.add {
                        PageRow(
                            title = "Chief in the cloud",
                            subtitle = summary?.answers,
                            leading = { CloudLead() },
                        )
                    }
                }
                // The cloud row is left out while its read failed; the note
                // below offers the retry instead.
                val panel = cloud
                // Three cases once the panel or its error is known. No panel and no error is a
                // plain row while loading. A panel CloudWords.offered rejects is a locked row. Any
                // other panel gets the toggle.
                if (panel != null || failure == null) {
                    if (panel == null) {
                        rows.add {
                            PageRow(
                                title = "Chief in the cloud",
                                leading = { RowLead(ChiefIcon.SPEECH_BUBBLE) },
                            )
                        }
                    } else if (!CloudWords.offered(panel)) {
                        rows.add {
                            PageRow(
                                title = "Chief in the cloud",
                                subtitle = "This org doesn't offer it",
                                leading = { RowLead(ChiefIcon.LOCK) },
                            )
                        }
                    } else {
                        rows.add {
                            // Example: panel.state "off" shows "Turn on", and a tap runs
                            // turnCloud(on = true). Any other state shows "Turn off" and sends
                            // false. While busy there is no label and taps do nothing.
                            PageRow(
                                title = "Chief in the cloud",
                                value = if (busy) null else if (panel.state == "off") "Turn on" else "Turn off",
                                leading = { RowLead(ChiefIcon.SPEECH_BUBBLE) },
                                onClick = { if (!busy) scope.launch { turnCloud(on = panel.state == "off") } },
                            )
                        }
                    }
                }
                ManageList(rows) { row -> row() }
                // The note shows only while no panel has loaded; a failed re-read after a success
                // keeps the old panel and shows no note.
                val shown = failure?.takeIf { cloud == null }
                if (shown != null) {
                    AgentsNote(AgentsNoteTone.BAD, PlaceIcon.of(ChiefIcon.ALERT), shown.message, "Try again") {
                        scope.launch { read(withSessions = true) }
                    }
                }
                // The switch message and finish link stay until the next switch replaces them.
                said?.let { ChiefText(it, ChiefType.small, colors.textSecondary) }
                saidLink?.let { AgentsFinishLink(it) }
            }

            ManageSection("2 · Where Your Chief answers in spaces") {
                val carried = inSpaces
                when {
                    // The order matters: the failed check must come before the plain null check,
                    // or a failed first read would show "Loading spaces" forever.
                    carried == null && spacesUnread ->
                        ManageList(listOf(Unit)) { _ ->
                            PageRow(
                                title = "Spaces can't load",
                                value = "Try again",
                                onClick = {
                                    scope.launch {
                                        // Clearing the flag before the re-read makes the section
                                        // show "Loading spaces" while the read runs.
                                        spacesUnread = false
                                        readSpaces()
                                    }
                                },
                            )
                        }
                    carried == null ->
                        ManageList(listOf(Unit)) { _ -> PageRow(title = "Loading spaces") }
                    // Spaces exist but none has Your Chief in it, so the section offers the add
                    // sheet instead of an empty card.
                    carried.isEmpty() || carried.none { it.here } ->
                        ManageList(listOf(Unit)) { _ ->
                            PageRow(
                                title = "Add Your Chief to a space",
                                value = "Add to a space ›",
                                onClick = { sheet = ChiefSheetOpen.Add },
                            )
                        }
                    else ->
                        ChiefSpacesCard(carried, spaces != null) { id -> sheet = ChiefSheetOpen.Edit(id) }
                }
            }

            AgentsCard {
                // The title is worded from the routing list (null before its read) and the same
                // device-id name map that section 1 uses.
                AgentsDisclosure(ChiefChangeWords.routingTitle(routing, computerNames(model))) {
                    // The state holders are passed, not their values, so the disclosure reads and
                    // writes the very states this page renders. The call returns a function that
                    // is applied to the disclosure's receiver.
                    ChiefChangeDisclosureContent(
                        colors, model, scope, api, routingState, routingFailureState, busyState, saidState, cloudState, sessionsFailure,
                    )(this)
                }
            }

            // Keeps its own busy and message state, separate from the cloud switch above.
            ChiefConnections(model, api)
        }
    }

    // The sheets draw after the page column, on top of it.
    when (val open = sheet) {
        ChiefSheetOpen.Add ->
            AddToSpaceList(
                inSpaces,
                spacesUnread,
                { sheet = null },
            ) { spaceId ->
                if (spaces != null) {
                    // With a spaces model, the join is shaped in AddToSpaceSheet rather than done
                    // here.
                    sheet = ChiefSheetOpen.AddTo(spaceId)
                } else {
                    // Without the spaces model there is no sheet to shape the
                    // join, so Your Chief is added directly.
                    sheet = null
                    // The result of asksForMe is not inspected; the readSpaces that follows is
                    // what shows whether Your Chief is now in the space.
                    scope.launch {
                        placeAttempt { api.agentsPlace.asksForMe(spaceId, "chief", true) }
                        readSpaces()
                    }
                }
            }
        is ChiefSheetOpen.AddTo ->
            if (spaces != null) {
                // Renders only with a spaces model. On completion the sheet closes and section 2
                // is re-read.
                AddToSpaceSheet(spaces, open.spaceId, "chief", "Your Chief") {
                    sheet = null
                    scope.launch { readSpaces() }
                }
            }
        is ChiefSheetOpen.Edit ->
            if (spaces != null) {
                // Opened from ChiefSpacesCard rows, which fire only when a spaces model exists. On
                // completion the spaces are re-read.
                EditAgentSheet(spaces, open.spaceId, "chief", "Your Chief") {
                    sheet = null
                    scope.launch { readSpaces() }
                }
            }
        null -> Unit
    }
}

/** Computer names keyed by their lowercased device ids. */
fun computerNames(model: AgentsModel) =
    model.overview?.allComputers.orEmpty().associate { it.deviceId.lowercase(Locale.ROOT) to it.name }

@Composable
fun CloudLead() {
    // Draws an ASSISTANT agent square at 32.dp, the same size RowLead uses, so cloud and icon
    // leads line up.
    AgentSquare(AgentKind.ASSISTANT, "Chief", 32.dp)
}

@Composable
fun RowLead(icon: ChiefIcon) {
    // A 32.dp glyph used as the leading mark on every row of this page.
    Glyph(icon, false, 32.dp)
}

@Composable
fun ChiefSpacesCard(
    chiefSpaces: List<AgentSpace>,
    changes: Boolean,
    change: (String) -> Unit,
) {
    // ChiefChangeWords.fold splits the spaces into rows always listed (shown), rows listed on
    // demand (folded) and a common value; a non-null common adds a summary row for the folded
    // spaces.
    val fold = ChiefChangeWords.fold(chiefSpaces)
    // Each card starts folded, and the state lives only as long as the card.
    var showing by remember { mutableStateOf(false) }
    // Without the edit sheet there is no action, so no "Change ›" label.
    val action = "Change ›".takeIf { changes }
    val rows = ArrayList<@Composable () -> Unit>()
    fold.shown.forEach { space ->
        rows.add {
            // A tap reports the space id only when changes is true; otherwise the row has no label
            // and does nothing.
            PageRow(
                title = space.name,
                subtitle = ChiefChangeWords.spaceLine(space, true),
                value = action,
                leading = { RowLead(ChiefIcon.CHAT) },
                hint = "${space.name}: change Your Chief there",
                onClick = { if (changes) change(space.spaceId) },
            )
        }
    }
    val common = fold.common
    // With no common value, no summary row is added and folded spaces are not listed.
    if (common != null) {
        rows.add {
            PageRow(
                title = ChiefChangeWords.foldTitle(fold.folded.size, fold.shown.isNotEmpty()),
                subtitle = ChiefChangeWords.foldLine(common),
                value = if (showing) "Hide ›" else "Show ›",
                leading = { RowLead(ChiefIcon.CHAT) },
                onClick = { showing = !showing },
            )
        }
        // Folded rows follow the summary row and appear only while showing; their spaceLine is
        // asked with false, where shown rows pass true.
        if (showing) fold.folded.forEach { space ->
            rows.add {
                PageRow(
                    title = space.name,
                    subtitle = ChiefChangeWords.spaceLine(space, false),
                    value = action,
                    leading = { RowLead(ChiefIcon.CHAT) },
                    hint = "${space.name}: change Your Chief there",
                    onClick = { if (changes) change(space.spaceId) },
                )
            }
        }
    }
    ManageList(rows) { row -> row() }
}

/** The pick sheet listing the spaces Your Chief is not in yet. */
@Composable
fun AddToSpaceList(
    chiefSpaces: List<AgentSpace>?,
    unread: Boolean,
    onDismiss: () -> Unit,
    choose: (String) -> Unit,
) {
    val colors = Chief.colors
    ChiefSheet(
        "Add Your Chief to a space",
        "People there can mention it and ask it",
        onDismiss,
    ) {
        Column(
            Modifier.padding(start = Tokens.Space.s4, end = Tokens.Space.s4),
            verticalArrangement = Arrangement.Top,
        ) {
            // Only spaces Your Chief is not already in are offered; a null list counts as empty
            // here.
            val spaces = (chiefSpaces ?: emptyList()).filterNot { it.here }
            ManageList(listOf(Unit)) { _ ->
                when {
                    // Listed spaces win over the flags, so an earlier list still shows even after
                    // a failed re-read. Then a failed read, then an unread list, and finally a
                    // list where every space already has Your Chief.
                    spaces.isNotEmpty() ->
                        Column {
                            spaces.forEach { space ->
                                PageRow(
                                    title = space.name,
                                    onClick = { choose(space.spaceId) },
                                )
                            }
                        }
                    // A load that failed and an answer that was empty are
                    // not the same fact.
                    unread -> ChiefText("Spaces can't load", ChiefType.small, colors.textSecondary)
                    chiefSpaces == null -> ChiefText("Loading spaces", ChiefType.small, colors.textSecondary)
                    else -> ChiefText("No other spaces", ChiefType.small, colors.textSecondary)
                }
            }
        }
    }
}

/** The disclosure for what Your Chief can reach through its assistant's grant. */
@Composable
fun ChiefConnections(model: AgentsModel, api: ChiefApi) {
    val colors = Chief.colors
    val scope = rememberCoroutineScope()
    // The grant comes from the first ASSISTANT row in the model; with no such row there is no
    // agent and no grant.
    val agent = model.rows(AgentKind.ASSISTANT).firstOrNull()?.agent
    // A revoked grant counts as no grant, so the Mail row offers sign-in again.
    val grant = agent?.grantSummary?.takeUnless { it.revoked }
    var busy by remember { mutableStateOf(false) }
    var said by remember { mutableStateOf<String?>(null) }
    val browse = LocalUriHandler.current
    AgentsCard {
        AgentsDisclosure(ChiefChangeWords.reachTitle(grant)) {
            ManageList(listOf(Unit)) { _ ->
                PageRow(
                    title = "Mail",
                    value = "Sign Chief in".takeIf { grant == null && !busy },
                    leading = { RowLead(ChiefIcon.MAIL) },
                    onClick = connect@{
                        // Taps do nothing once a grant exists or while a sign-in is running.
                        if (grant != null || busy) return@connect
                        scope.launch {
                            busy = true
                            // Asks for a GOOGLE key. A Got answer may name a page to open; a
                            // Failed one leaves only its message.
                            when (val attempt = placeAttempt { api.keys.add(KeyService.GOOGLE) }) {
                                is PlaceRead.Got -> {
                                    // The sign-in finishes on the page the answer names.
                                    attempt.got.openUrl?.let { browse.openUri(it) }
                                    said = "Finish signing Chief in in your browser."
                                    // Reloads the overview so the grant summary, and with it the
                                    // disclosure title, can catch up.
                                    model.load(api)
                                }
                                is PlaceRead.Failed -> said = attempt.error.message
                            }
                            // busy drops after either outcome, so the "Sign Chief in" label comes
                            // back as long as there is still no grant.
                            busy = false
                        }
                    },
                )
            }
            said?.let { ChiefText(it, ChiefType.small, colors.textSecondary) }
        }
    }
}
