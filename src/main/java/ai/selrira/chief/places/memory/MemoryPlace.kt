/*
 * Renders the Memory and Projects tabs from one shared MemoryModel, picking each screen from the
 * model's route, the tab part and two local flags that choose between the map and the list.
 * Whenever the server changes, it connects the model to the api and then loads either projects or
 * memory. A source opener is provided to everything below so rows can open a source's original or
 * its app link. With no route, Projects shows ProjectsPlace, while Memory shows the map or the
 * pull-to-refresh list built by Overview. The model's notices float at the bottom as a snackbar,
 * and the snackbar's undo and dismiss also go to the model.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.LineSource
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.BackHandler
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.PullToRefreshBox
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.shell.Place
import ai.selrira.chief.shell.PlaceAction
import ai.selrira.chief.shell.PlacePage
import ai.selrira.chief.shell.LocalOpenPlace as localOpenPlace
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.ManageColumn
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.EmptyAction
import ai.selrira.chief.theme.ManageEmptyLine
import ai.selrira.chief.theme.ManageEmptyPanel
import ai.selrira.chief.theme.ManageLink
import ai.selrira.chief.theme.ManageList
import ai.selrira.chief.theme.ManageSection
import ai.selrira.chief.theme.MenuAction
import ai.selrira.chief.theme.StartWay
import ai.selrira.chief.theme.Tokens
import ai.selrira.chief.theme.WaysToStart
import ai.selrira.chief.theme.chiefCard
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Memory: one composable, two entries — the Manage **Memory** tab
 * ([MemoryPart.MEMORY]) and the **Projects** tab ([MemoryPart.PROJECTS]).
 */
@Composable
fun MemoryPlace(
    model: MemoryModel,
    api: ChiefApi,
    part: MemoryPart,
    openSpace: (String) -> Unit = { },
) {
    // The one scope that every click handler below launches model calls on; it is passed down to
    // each page and section.
    val scope = rememberCoroutineScope()
    // Re-runs whenever the server changes.
    val server = api.server
    // connect runs before any load, so the loads that follow use the api for the server that
    // triggered this run.
    LaunchedEffect(server) {
        model.connect(api)
        // Projects reloads its list and then handles a pending open request each time this runs,
        // while Memory goes through loadIfNeeded.
        if (part == MemoryPart.PROJECTS) {
            model.projects.act { reload() }
            model.projects.openRequested()
        } else {
            model.loadIfNeeded()
        }
    }
    // A source opens its original when it has a handle, otherwise its app link.
    val handler = LocalUriHandler.current
    // Whether the list replaces the map, and whether the map is off for this server.
    var listShown by rememberSaveable { mutableStateOf(false) }
    // Keyed on the server, so turning the map off lasts only for the current server, while
    // listShown is saveable and is not tied to the server.
    var mapOff by remember(api.server) { mutableStateOf(false) }
    // When a source has neither a handle nor an app link, tapping it does nothing; a handle opened
    // from the Projects tab goes through openSourceFromProjects instead of open.
    val openSource: (LineSource) -> Unit = { source ->
        val handle = source.handle
        val app = source.app
        if (handle != null) {
            scope.launch { if (part == MemoryPart.PROJECTS) model.openSourceFromProjects(handle) else model.open(handle) }
        } else if (app != null) {
            handler.openUri(app)
        }
    }
    // Rows anywhere below read LocalOpenLineSource, so the opener does not have to be passed
    // through every page.
    CompositionLocalProvider(LocalOpenLineSource provides openSource) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // A route belongs to the surface that navigated into it; a route
            // opened from the other tab is ignored here.
            val route = model.route?.takeIf { model.showsInProjects == (part == MemoryPart.PROJECTS) }
            // Each route page registers a back handler that calls model.back(), so system back
            // leaves the route rather than the tab.
            when (route) {
                is MemoryRoute.Original -> {
                    BackHandler { model.back() }
                    MemoryReaderPage(model, route.handle, scope)
                }
                is MemoryRoute.Person -> {
                    BackHandler { model.back() }
                    MemoryPersonPage(model, route.person, scope)
                }
                is MemoryRoute.Evidence -> {
                    BackHandler { model.back() }
                    MemoryEvidencePage(model, route.project, scope)
                }
                is MemoryRoute.Browse -> {
                    BackHandler { model.back() }
                    MemoryBrowsePage(model, route.summary, scope)
                }
                is MemoryRoute.Views -> {
                    BackHandler { model.back() }
                    MemoryViewsPage(model, scope)
                }
                // Shared with you has its own inner levels; back steps out
                // one level at a time before leaving the route.
                is MemoryRoute.Shared -> {
                    // shared.back() returns false once it is at its top level, and only then does
                    // the route itself close; the page gets the same onBack so its own back
                    // control behaves like system back.
                    val onBack: () -> Unit = { if (!model.shared.back()) model.back() }
                    BackHandler { onBack() }
                    SharedWithYouPage(model.shared, scope, onBack, openSpace)
                }
                // With no route, the Memory tab shows the map only while listShown and mapOff are
                // both false; the map's first callback sets listShown, and its second sets mapOff,
                // which leaves the list as the only view.
                null -> when {
                    part == MemoryPart.PROJECTS -> ProjectsPlace(model, scope)
                    !listShown && !mapOff -> {
                        val more = memoryMore(model, scope)
                        MemoryMapPage(
                            api,
                            more,
                            { listShown = true },
                            model.sync,
                            { mapOff = true },
                        )
                    }
                    else -> {
                        // Back from the list returns to the map.
                        val onBack: () -> Unit = { listShown = false }
                        // Back is caught only when the list was opened from a map that is still
                        // on; with the map off, the list is the only view, and back is not caught
                        // here.
                        BackHandler(listShown && !mapOff, onBack)
                        Overview(
                            model = model, part = part, scope = scope,
                            showMap = if (mapOff) null else onBack,
                        )
                    }
                }
            }
            // Keyed on the notice id, so each new notice starts its own timed dismissal in the
            // model.
            model.notice?.let { notice ->
                LaunchedEffect(notice.id) {
                    model.dismissNoticeAfterDelay(notice)
                }
                // Aligned inside the full-size Box, so the snackbar sits over the bottom of
                // whatever page is showing.
                Box(Modifier.align(Alignment.BottomCenter).padding(Tokens.Space.s4)) {
                    MemorySnackbar(
                        notice = notice,
                        undo = { scope.launch { model.undoMemory() } },
                        dismiss = { model.dismissNotice(notice.id) },
                    )
                }
            }
        }
    }
}

/** What memory has read, and the gaps in it. */
@Composable
internal fun Read(model: MemoryModel, scope: kotlinx.coroutines.CoroutineScope) {
    // Taken from the shell so the links and notes below can switch to the Connections place.
    val openPlace = localOpenPlace.current

    // The count is the number of sources, even while the first read is still loading or has
    // failed.
    ManageSection(title = "What Chief has read", count = model.sources.size,
        actions = {
            ManageLink("Add a connection") { openPlace(Place.KEYS) }
        },
    ) {
        val failure = model.coverage.failure

        // The loading row and the failure note replace the list only before firstRead has a value;
        // later reloads keep the list on screen.
        if (model.coverage.isLoading && model.firstRead.value == null) {
            MemoryLoadingRow("Reading what memory holds…")
        } else if (failure != null && model.firstRead.value == null) {
            // The error takes the list's place only until the first read has come back.
            MemoryNote(failure.message, tone = MemoryNoteTone.WARN, icon = ChiefIcon.ALERT,
                actionLabel = "Try again") {
                // Retrying reloads the groups, which is the same call the list's pull-to-refresh
                // makes.
                scope.launch { model.loadGroups() }
            }
        } else if (model.sources.isEmpty()) {
            ManageEmptyLine(
                "Nothing read yet. Add a connection, and Chief reads it into memory."
            )
        } else {
            // Tapping a source launches browseSummary for that source on the shared scope.
            ManageList(model.sources) { s -> SourceRow(s) { scope.launch { browseSummary(model, s) } } }
        }

        // The gap notes show whatever the state above.
        for (gap in model.gaps) {
            // Only gaps marked fixedInKeys get a button to Connections; the rest are plain
            // warnings.
            if (gap.fixedInKeys) {
                MemoryNote(gap.words, tone = MemoryNoteTone.WARN, icon = ChiefIcon.ALERT,
                    actionLabel = "Open Connections") { openPlace(Place.KEYS) }
            } else {
                MemoryNote(gap.words, tone = MemoryNoteTone.WARN, icon = ChiefIcon.ALERT)
            }
        }

    }
}

/**
 * Lays out the Memory list page: a pull-to-refresh wrapper around a PlacePage whose primary action
 * opens the editor in place and whose overflow holds Map, when given, ahead of the entries it
 * shares with the map.
 */
@Composable
private fun Overview(
    model: MemoryModel,
    part: MemoryPart,
    scope: kotlinx.coroutines.CoroutineScope,
    // Non-null when the map is available; it steps back from the list to the map.
    showMap: (() -> Unit)? = null,
) {
    // Set only while the pull-to-refresh reload runs; the finally resets it even when loadGroups
    // fails.
    var refreshing by remember { mutableStateOf(false) }
    // Kept as a MutableState object rather than a delegate so the column content can both read it
    // and close the editor by resetting it.
    val composing = remember { mutableStateOf(false) }

    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = { scope.launch { refreshing = true; try { model.loadGroups() } finally { refreshing = false } } },
    ) {
        PlacePage(
            place = part.place,
            // The one primary action opens an editor in place.
            action = PlaceAction("Remember something", ChiefIcon.PLUS, ButtonKind.PRIMARY) { composing.value = true },
            more = (if (showMap != null) {
                listOf(PlaceAction("Map") { showMap() })
            } else emptyList()) + memoryMore(model, scope),
        ) {
            ManageColumn { OverviewColumnContent(part, showMap, model, scope, composing) }
        }
    }
}

/** The overflow entries the list and the map share. */
private fun memoryMore(model: MemoryModel, scope: kotlinx.coroutines.CoroutineScope): List<PlaceAction> =
    listOf(
        PlaceAction("Shared with you") { model.openShared() },
        PlaceAction("Open views") {
            // Opening views is launched on the scope, while opening Shared with you is a plain
            // call on the model.
            scope.launch { model.openViews() }
        },
    )

/**
 * Shows one search's results, with kind and source pickers, the hits, a partial-results note and a
 * button that fetches more.
 */
@Composable
internal fun Results(model: MemoryModel, scope: kotlinx.coroutines.CoroutineScope) {
    // Nothing is drawn until a search has been made.
    val searched = model.searched ?: return

    val originals = model.searchKind == MemorySearchKind.ORIGINALS
    // Example: a search for budget in originals is headed Originals that hold “budget”.
    val heading = (if (originals) "Originals that hold “" else "What Chief remembers about “") + searched + "”"

    // The count stays 0 until the results have loaded.
    val hitCount = model.results.value?.size ?: 0
    ManageSection(heading, count = hitCount) {
        MemorySearchKindPicker(
            chosen = model.searchKind,
            choose = { kind -> scope.launch { model.searchIn(kind) } },
        )

        // Source chips show only when there is more than one source to filter by.
        if (model.sources.size > 1) {
            MemorySourceChips(
                sources = model.sources,
                selected = model.sourceFilter,
                choose = { source -> scope.launch { model.filter(source) } },
            )
        }

        val load = model.results
        when (load) {
            // Idle is drawn the same as Loading, as a searching row.
            MemoryLoad.Idle, MemoryLoad.Loading -> {
                MemoryLoadingRow("Searching your memory…")
            }
            is MemoryLoad.Failed -> {
                MemoryNote(load.error.message, tone = MemoryNoteTone.WARN, icon = ChiefIcon.ALERT,
                    actionLabel = "Try again") {
                    scope.launch { model.search() }
                }
            }
            is MemoryLoad.Loaded -> {
                val hits = load.loaded
                if (hits.isEmpty()) {
                    // A source filter takes priority: a filtered search with no hits says so even
                    // when it searched originals.
                    val nothing = when {
                        model.sourceFilter != null -> "Nothing from this source matches that yet."
                        originals -> "No original holds those words yet."
                        else -> "Nothing in your memory matches that yet."
                    }
                    ManageEmptyLine(
                        nothing,
                        action = EmptyAction("Clear", ButtonKind.SECONDARY) { model.clearSearch() },
                    )
                } else {
                    ManageList(hits) { hit -> ResultPassage(scope, model, hit) }
                }
            }
        }

        // Shown when part of memory could not be searched.
        if (model.resultsPartial) {
            MemoryNote("Part of your memory couldn't be searched just now, so this may not be everything.")
        }

        // A non-null cursor means more hits can be fetched; the button is disabled while a fetch
        // is running, so a second tap cannot start another.
        model.resultsCursor?.let {
            ChiefButton(
                onClick = { scope.launch { model.more() } },
                kind = ButtonKind.SECONDARY,
                compact = true,
                enabled = !model.loadingMore,
            ) { MoreButtonText(model) }
        }
    }
}

/** The landing groups: an error, the ways to start, or people and sources. */
@Composable
internal fun Groups(
    model: MemoryModel,
    part: MemoryPart,
    scope: kotlinx.coroutines.CoroutineScope,
    onRemember: () -> Unit,
) {
    // The precondition rejects the Projects part, because Projects draws its own pages.
    pre(part == MemoryPart.MEMORY) { "Projects shows its own pages" }
    val openPlace = localOpenPlace.current

    val overviewFailure = model.overviewFailure
    // An overview failure is checked first, then an empty memory, and only otherwise are people
    // and sources shown.
    if (overviewFailure != null) {
        MemoryNote(overviewFailure.message, tone = MemoryNoteTone.WARN, icon = ChiefIcon.ALERT,
            actionLabel = "Try again") {
            scope.launch { model.loadGroups() }
        }
    } else if (model.isEmpty) {
        val empty = part.place.empty
        ManageEmptyPanel(empty.title, empty.message) {
            ChiefButton(
                onClick = { openPlace(Place.KEYS) },
                kind = ButtonKind.PRIMARY,
                compact = true,
            ) { MemoryPlaceAddConnectionButton() }
        }
        // The third way uses onRemember from the caller, so it opens the same editor as the page's
        // primary action.
        WaysToStart(
            listOf(
                StartWay(ChiefIcon.KEY, "Add a connection",
                    "Mail, calendar and documents; Chief reads them into memory") { openPlace(Place.KEYS) },
                StartWay(ChiefIcon.LAPTOP, "Put Chief on a computer",
                    "It reads what your agents did there") { openPlace(Place.AGENTS) },
                StartWay(ChiefIcon.MEMORY, "Tell it something yourself",
                    "A decision, a preference, a fact about someone you work with", onRemember),
            )
        )
    } else {
        People(model, scope)
        Read(model, scope)
    }
}

/** The people memory holds; the model decides who is visible. */
@Composable
private fun People(model: MemoryModel, scope: kotlinx.coroutines.CoroutineScope) {
    // Local to this section, so the list goes back to twelve whenever the section leaves
    // composition.
    var showAll by remember { mutableStateOf(false) }
    // The visible people count only once loaded, so the header reads 0 while loading or after a
    // failure.
    val all = when (model.people) { is MemoryLoad.Loaded -> model.visiblePeople; else -> emptyList() }

    ManageSection(title = "People", count = all.size) {
        val load = model.people
        when (load) {
            MemoryLoad.Idle, MemoryLoad.Loading -> {
                MemoryLoadingRow("Reading the people you work with…")
            }
            is MemoryLoad.Failed -> {
                MemoryNote(load.error.message, tone = MemoryNoteTone.WARN, icon = ChiefIcon.ALERT,
                    actionLabel = "Try again") {
                    scope.launch { model.reloadPeople() }
                }
            }
            is MemoryLoad.Loaded -> {
                if (all.isEmpty()) {
                    ManageEmptyLine("No one yet. The people you mark or add show here.")
                } else {
                    // Example: with 30 visible people, 12 show with a Show everyone (30) button;
                    // tapping it shows all 30 and changes the label to Show fewer.
                    val shown = if (showAll) all else all.take(12)
                    // Keyed by person id, and a person whose id is in model.pending is drawn as
                    // pending while their review is in flight.
                    ManageList(shown, itemKey = { it.id }) { person ->
                        PersonRow(person, person.id in model.pending, { scope.launch { model.open(person) } }) { decision ->
                            scope.launch { model.review(person, decision) }
                        }
                    }
                    if (all.size > 12) {
                        // The first twelve show until all are asked for.
                        ChiefButton(
                            onClick = { showAll = !showAll },
                            kind = ButtonKind.QUIET,
                            compact = true,
                        ) { ButtonText(if (showAll) "Show fewer" else "Show everyone (${all.size})") }
                    }
                }
            }
        }
    }
}

/** The editor for something to remember. */
@Composable
internal fun Remember(
    model: MemoryModel,
    scope: kotlinx.coroutines.CoroutineScope,
    cancel: () -> Unit,
) {
    // The theme colors, used here for the card and the spinner.
    val c = Chief.colors

    ManageSection(title = "Remember something") {
        Column(
            modifier = Modifier.fillMaxWidth().chiefCard(c).padding(Tokens.Space.s4),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
            horizontalAlignment = Alignment.Start,
        ) {
            // The draft lives on the model rather than in local state, so model.remember() reads
            // the same text that is typed here.
            MemoryEditor(
                text = model.draft,
                onChange = { model.draft = it },
                placeholder = "A decision, a correction, something to keep. Chief keeps it in your words.",
            )
            Row(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
                verticalAlignment = Alignment.CenterVertically) {
                // Disabled for a blank draft, such as one made only of spaces, and while a save is
                // running.
                ChiefButton(
                    onClick = { scope.launch { model.remember() } },
                    kind = ButtonKind.PRIMARY,
                    compact = true,
                    enabled = model.draft.isNotBlank() && !model.remembering.isLoading,
                ) { MemoryPlaceRememberButton() }
                // Cancel is also disabled during a save, so the editor cannot be closed while a
                // save is still running.
                ChiefButton(
                    onClick = cancel,
                    kind = ButtonKind.QUIET,
                    compact = true,
                    enabled = !model.remembering.isLoading,
                ) { MemoryPlaceCancelButton() }
                if (model.remembering.isLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = c.textMuted,
                        strokeWidth = 2.dp,
                    )
                }
            }
            // A failed save shows its message under the buttons, and the draft stays in the
            // editor.
            val failure = model.remembering.failure
            if (failure != null) {
                MemoryNote(failure.message, tone = MemoryNoteTone.WARN, icon = ChiefIcon.ALERT)
            }
        }
    }
}
