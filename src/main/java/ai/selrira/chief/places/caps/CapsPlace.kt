package ai.selrira.chief.places.caps

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.BuilderApi
import ai.selrira.chief.client.places.CapPendingChange
import ai.selrira.chief.client.places.ListedRun
import ai.selrira.chief.guard.BackHandler
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.places.manage.ManageTips
import ai.selrira.chief.places.manage.rememberManageTips
import ai.selrira.chief.places.spaces.LocalSpacesModel
import ai.selrira.chief.places.spaces.SpacesModel
import ai.selrira.chief.shell.Place
import ai.selrira.chief.shell.PlaceAction
import ai.selrira.chief.shell.PlacePage
import ai.selrira.chief.sync.SyncEngine
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.MenuAction
import ai.selrira.chief.theme.Tokens.Space
import ai.selrira.chief.theme.UndoSnackbar

import android.content.Context

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch

/**
 * Caps — one place with several views: the list of caps, a chosen cap's detail, the review of a
 * pending change, the gallery of examples, the cap author and the builder.
 *
 * [opening] reopens that cap once the caps are loaded, then [opened] runs. [makingFor] and [adding]
 * start the author (for a space, or plain); [madeFor] and [added] run once it's started.
 */
@Composable
fun CapsPlace(
    api: ChiefApi,
    opening: String? = null,
    opened: () -> Unit = {},
    openShared: () -> Unit = {},
    makingFor: CapSpace? = null,
    madeFor: () -> Unit = {},
    adding: Boolean = false,
    added: () -> Unit = {},
    openGuest: (String) -> Unit = {},
) {
    val spaces: SpacesModel? = LocalSpacesModel.current
    val engine: SyncEngine? = spaces?.sync
    // One holder per api, so the caps survive leaving and coming back.
    val holder = viewModel(key = "caps-" + System.identityHashCode(api)) { CapsHolder() }
    val model = holder.model
    // These are reassigned on every recomposition, so the model always sees the current engine and
    // api. The engine is null when no SpacesModel is provided.
    model.sync = engine
    model.chiefApiProvider = { api }
    val author = holder.author
    val builder = holder.builder
    val context = LocalContext.current

    // This reruns when the api or the opening changes. With no opening, the review and the
    // selection are cleared only while nothing is acting or working, so a detail with an action in
    // flight stays open.
    LaunchedEffect(api, opening) {
        // Both flags must be idle. Either one keeps the current selection and review.
        if (opening == null && !model.acting && !model.working) {
            model.closeChange()
            model.choose(null)
        }
        // Loading comes before reopen so that the opened cap is looked up among the caps just
        // loaded. Opened runs only after reopen has been called.
        model.load(api.caps)
        // This runs on every rerun of the effect, each time handing over memory backed by the
        // private "chief.builder" preferences.
        model.keepChats(PrefsBuilderMemory(context.getSharedPreferences("chief.builder", Context.MODE_PRIVATE)))
        if (opening != null) {
            model.reopen(CapsOpening.Cap(opening))
            opened()
        } else {
            model.open(CapsOpening.List)
        }
    }

    val chosen = model.chosen
    val reviewing: CapPendingChange? = model.reviewing
    // These flags are saveable, so the shown view survives a configuration change.
    var gallery by rememberSaveable { mutableStateOf(false) }
    var galleryStart by rememberSaveable { mutableStateOf<String?>(null) }
    var making by rememberSaveable { mutableStateOf(false) }
    var galleryFromAdd by rememberSaveable { mutableStateOf(false) }
    var keeping by rememberSaveable { mutableStateOf(false) }
    val tips = rememberManageTips(api)
    var writing by rememberSaveable { mutableStateOf(false) }

    val makeNew = {
        author.begin(null)
        making = true
    }

    // Writing and gallery are cleared because both would otherwise shape what shows: writing ranks
    // above making, and a leftover gallery flag would resurface once the author closes. A null
    // space does nothing.
    LaunchedEffect(makingFor) {
        val space = makingFor ?: return@LaunchedEffect
        author.begin(space)
        writing = false
        gallery = false
        making = true
        madeFor()
    }

    // This runs only when adding becomes true. While it stays true, later recompositions don't
    // start the author again.
    LaunchedEffect(adding) {
        if (!adding) return@LaunchedEffect
        author.begin(null)
        writing = false
        gallery = false
        making = true
        added()
    }

    // The runs are read again while the list shows and whenever a chat or an improvement settles.
    val listing = !writing && !making && !gallery && chosen == null
    // The keys rerun this whenever the list appears or leaves, a chat starts or stops, or an
    // improvement starts or settles. Reading happens only while listing and after the caps have
    // loaded.
    LaunchedEffect(listing, author.chat.running, model.improvingAny) {
        if (listing && model.phase == CapsModel.Phase.Loaded) {
            model.readRuns()
        }
    }

    val uriHandler = LocalUriHandler.current
    val goBack: (ListedRun) -> Unit = { run ->
        model.openRun(run, api, uriHandler, context) {
            // When a run is to be continued in the author, it is resumed there and the author view
            // opens.
            author.resume(run)
            making = true
        }
    }

    // A freshly made cap: leave the author, offer its request as a tip, and show the cap.
    LaunchedEffect(author.made) {
        // The tip is offered from the request before reset runs. A blank or whitespace-only
        // request offers nothing.
        val made = author.made ?: return@LaunchedEffect
        making = false
        author.request.trim().takeIf { it.isNotEmpty() }?.let { tips.offer(Place.CAPS, it) }
        author.reset()
        model.showMade(made)
    }

    Box(Modifier.fillMaxSize().background(Chief.colors.bg)) {
        // The order of these branches decides which view wins when several flags are set: writing,
        // then making, then the gallery, then a review, then the list, and the detail last. Any
        // path that opens a view has to clear every flag ranked above it.
        when {
            writing -> {
                // Back is ignored while the builder has work under way.
                BackHandler(enabled = builder.working == null) { writing = false }
                Column(
                    Modifier
                        .fillMaxSize()
                        .statusBarsPadding()
                        .verticalScroll(rememberScrollState())
                        .padding(start = Space.s4, top = Space.s2, end = Space.s4, bottom = Space.s6),
                ) {
                    // The builder is reset before leaving, so the next visit starts fresh.
                    CapBuilderPage(api.builder, builder) {
                        builder.reset()
                        writing = false
                    }
                }
            }
            making -> {
                // Back is ignored while the author is working.
                BackHandler(enabled = !author.working) { making = false }
                Column(
                    Modifier
                        .fillMaxSize()
                        .statusBarsPadding()
                        .verticalScroll(rememberScrollState())
                        .padding(start = Space.s4, top = Space.s2, end = Space.s4, bottom = Space.s6),
                ) {
                    // The examples model is rebuilt only when the api changes.
                    val examples = remember(api) { CapGalleryModel(api, model.scope) }
                    CapAuthorPage(
                        api.caps,
                        author,
                        { writing = true },
                        {
                            CapExamplesPick(examples, author.request) { id ->
                                galleryStart = id
                                galleryFromAdd = true
                                // Making has to drop to false, or the author branch would still
                                // outrank the gallery. GalleryFromAdd makes closing the gallery
                                // return to the author.
                                making = false
                                gallery = true
                            }
                        },
                        {
                            // This resets the author but stays in it, which starts a new cap.
                            author.reset()
                            making = true
                        },
                        {
                            // This leaves the author and opens the field for keeping a given cap.
                            author.reset()
                            making = false
                            keeping = true
                        },
                        {
                            author.reset()
                            making = false
                        },
                    )
                }
            }
            // Gallery true with no start id falls through to the list or the detail. The condition
            // already rules out null, and the bang is needed because a delegated var gets no smart
            // cast.
            gallery && galleryStart != null -> {
                CapGalleryPage(api, galleryStart!!, model.scope) {
                    gallery = false
                    galleryStart = null
                    // Closing the gallery returns to the author only if the gallery was opened
                    // from it. Otherwise the list shows again.
                    if (galleryFromAdd) making = true
                    galleryFromAdd = false
                }
            }
            // A review needs both a chosen cap and a pending change. A chosen cap with no change
            // falls to the detail.
            chosen != null && reviewing != null -> {
                BackHandler(enabled = !model.working) { model.closeChange() }
                Column(
                    Modifier
                        .fillMaxSize()
                        .statusBarsPadding()
                        .verticalScroll(rememberScrollState())
                        .padding(start = Space.s4, top = Space.s2, end = Space.s4, bottom = Space.s6),
                ) {
                    CapChangeReview(model, reviewing) { model.closeChange() }
                }
            }
            chosen == null -> {
                PlacePage(
                    Place.CAPS,
                    PlaceAction("Add a cap", ChiefIcon.PLUS, onClick = { makeNew() }),
                    menu = listOf(
                        MenuAction("Keep a cap someone gave you", onClick = { keeping = true }),
                        MenuAction("Open Shared with you", onClick = { openShared() }),
                    ),
                ) {
                    CapsListBody(
                        model,
                        api,
                        tips,
                        { makeNew() },
                        goBack,
                        { start ->
                            galleryStart = start
                            // Opened from the list, so closing the gallery must not reopen the
                            // author.
                            galleryFromAdd = false
                            gallery = true
                        },
                        keeping,
                        { keeping = false },
                        openGuest,
                    )
                }
            }
            else -> {
                // Back is ignored while the model acts or works, as on first entry.
                BackHandler(enabled = !model.acting && !model.working) { model.choose(null) }
                Column(
                    Modifier
                        .fillMaxSize()
                        .statusBarsPadding()
                        .verticalScroll(rememberScrollState())
                        .padding(start = Space.s4, top = Space.s2, end = Space.s4, bottom = Space.s6),
                    verticalArrangement = Arrangement.spacedBy(Space.s5),
                ) {
                    CapsBackButton { model.choose(null) }
                    CapsDetailTitle(chosen, model)
                    CapDetailBody(model, chosen, builder, api.builder) { writing = true }
                }
            }
        }
        // The snackbar sits over whichever view is showing.
        UndoSnackbar(model.undo, Modifier.align(Alignment.BottomCenter))
    }

    // The share sheet and the confirmation dialog sit outside the views, so either one can appear
    // over any of them.
    CapShareSheet(model) { item -> model.choose(item) }
    model.confirmation?.let { confirmation ->
        CapsConfirmDialog(
            confirmation,
            model.acting,
            { model.confirm() },
            { model.dismissConfirmation() },
        )
    }
}

/** The list view: the caps the agent runs, the offered caps, email replies, runs and tips. */
@Composable
internal fun CapsListBody(
    model: CapsModel,
    api: ChiefApi,
    tips: ManageTips,
    onMake: () -> Unit,
    onOpenRun: (ListedRun) -> Unit,
    onStartNew: (String) -> Unit,
    keeping: Boolean,
    onKeep: () -> Unit,
    onOpenGuest: (String) -> Unit,
) {
    when (val phase = model.phase) {
        CapsModel.Phase.Loading -> LoadingRow("Loading your caps…")
        is CapsModel.Phase.Failed -> ErrorState(phase.reason, null, "Retry") {
            onLoad(model, api.caps)
        }
        CapsModel.Phase.Loaded -> Column(verticalArrangement = Arrangement.spacedBy(Space.s4)) {
            // Share the whole board, not a single cap.
            ShareYourBoard(model) { model.share(api.caps, disabledSalt()) }

            SectionTitle("Each tab in the Cap browser is one cap.")
            SectionHint("Chief drives every allowed site, in one chat.")
            // Running caps on the left, offered caps on the right.
            Row(
                horizontalArrangement = Arrangement.spacedBy(Space.s3),
                modifier = Modifier.fillMaxWidth(),
            ) {
                ManageSurfaceCard(
                    title = "What your agent is running",
                    trailing = {
                        ManageActionButton(
                            "Add a cap",
                            icon = ChiefIcon.PLUS,
                            onClick = onMake,
                        )
                    },
                    modifier = Modifier.weight(0.42f),
                ) {
                    // The first four widths are the header word lengths, 3, 2, 5 and 5. The note
                    // column gets Int.MAX_VALUE.
                    ManageRunBoard(
                        busy = model.runs.any { it.status == "running" },
                        columns = listOf(
                            "Cap".length to "left",
                            "ON".length to "left",
                            "Usage".length to "right",
                            "Limit".length to "left",
                            Int.MAX_VALUE to "left",
                        ),
                        empty = "Connect one from the hub or ask Chief",
                        footer = "In the Cap browser, each open site is a cap. " +
                            "\"Running\" pulses while an agent drives that tab right now.",
                    ) {
                        model.caps.forEachIndexed { index, cap ->
                            val on = cap.enabled ?: false
                            ManageRunBoardRow(
                                filled = on,
                                cells = listOf(
                                    cap.label to null,
                                    (if (on) "on" else "off") to if (on) "accent" else "faint",
                                    cap.usage?.trim()?.takeIf { it.isNotEmpty() }?.let { it to "faint" }
                                        ?: ("quiet" to "faint"),
                                    (cap.limit ?: "any site") to "faint",
                                    cap.note to "muted",
                                ),
                                divider = index < model.caps.lastIndex,
                                onClick = { model.choose(CapItem.Cap(cap)) },
                            )
                        }
                    }
                }
                ManageSurfaceCard(
                    title = "Offered caps",
                    hint = "Loads only if another budget fits.",
                    modifier = Modifier.weight(0.58f),
                ) {
                    CapOfferList(model)
                }
            }
            SectionTitle("Reply by email")
            SectionHint(
                "Chief picks up marked emails and replies in one pass. " +
                    "It watches a thread while a run is open.",
            )
            // After a reply goes through Chief, the model is tempered and the runs are read again
            // on the model's scope.
            EmailReplyRules(
                api.email,
                afterViaChief = {
                    model.temper()
                    model.scope.launch { model.readRuns() }
                },
            )
            RunsQueue(model.runs, model.improvingAny, onOpenRun)
            SectionTitle("A shared space uses a Cap somebody else runs")
            ManageTips(
                tips,
                onReply = { reply -> model.sendTip(model.acting, reply, api.caps, model.scope) },
            )
            // While keeping is on, the field replaces the button. A kept cap reloads the caps
            // before the field closes.
            if (keeping) {
                KeepCapField(
                    onCancel = onKeep,
                    onKept = {
                        model.reload(api.caps)
                        onKeep()
                    },
                )
            } else {
                ButtonRow(Space.s4) {
                    ChiefButton(onClick = onKeep) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            ChiefIcon(ChiefIcon.PLUS, small = true)
                            Box(Modifier.width(6.dp))
                            Text("Keep a cap someone gave you")
                        }
                    }
                }
            }
            // Boards that others share, opened as guest Caps.
            GuestBoardSection(model, onOpenGuest)
            Text(
                "Settings · Account · your tip-lines: undeletable, still in caps.",
                color = Chief.colors.faint,
                style = Chief.type.meta,
            )
        }
    }
}

// ── Detail (a cap) ────────────────────────────────────────────────────────

@Composable
internal fun CapDetailBody(
    model: CapsModel,
    chosen: CapItem,
    builder: CapBuilderModel,
    builderApi: BuilderApi?,
    onBuilder: () -> Unit,
) {
    // The detail is reached only with a cap item. Any other CapItem would throw ClassCastException
    // here.
    val capItem = chosen as CapItem.Cap
    Column(
        verticalArrangement = Arrangement.spacedBy(Space.s4),
    ) {
        CapBrowser(model)

        // Reach on the narrower column, the cap's actions on the wider one.
        Row(horizontalArrangement = Arrangement.spacedBy(Space.s3)) {
            ManageSurfaceCard(
                title = "Reach",
                hint = "What leaves the building.",
                modifier = Modifier.weight(0.34f),
            ) {
                SettingsCaption("Entry", "Compose or Event Cap.")
                Text(
                    capItem.cap.entry ?: "Direct action",
                    color = Chief.colors.ink,
                    style = Chief.type.bodySmall,
                )
                SettingsCaption("Limit", "The strongest limit names the ceiling.")
                Text(
                    capItem.cap.limit ?: "Any site",
                    color = Chief.colors.ink,
                    style = Chief.type.bodySmall,
                )
            }
            ManageSurfaceCard(
                title = "This Cap",
                hint = "Delete, Refocus, and its engine.",
                modifier = Modifier.weight(0.66f),
            ) {
                CapActionBar(model, capItem, onBuilder)
                CapRuntimeRefocus(model, builderApi)
            }
        }

        // Setup plan and its tests, while the cap has a lifecycle.
        model.lifecycle?.let { lifecycle ->
            CapLifecycleTests(lifecycle)
            ManageRequestPanel(
                phase = when {
                    // The phases are checked in this order, so Building and Failed win over a
                    // ready plan. Reviewing applies only when the phase is neither.
                    lifecycle.phase is LifecyclePhase.Building -> ManageRequestPhase.Building
                    lifecycle.phase is LifecyclePhase.Failed ->
                        ManageRequestPhase.Failed((lifecycle.phase as LifecyclePhase.Failed).message)
                    lifecycle.hasPlan -> ManageRequestPhase.Reviewing
                    else -> ManageRequestPhase.Idle
                },
                summary = "Lets this cap's agent call the cap's Cell, not another app of yours.",
                onApprove = { builderApi?.let { lifecycle.build(it) } },
            )
        }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(Space.s3),
            verticalArrangement = Arrangement.spacedBy(Space.s3),
        ) {
            // The share offer is given a new item wrapping the same cap.
            ShareButton { model.offerShare(CapItem.Cap(capItem.cap)) }
            CapRecallButton { model.recall(CapItem.Cap(capItem.cap)) }
        }
    }
}

/** The cap's web window while it runs; until then a pane with the door to open it. */
@Composable
private fun CapBrowser(model: CapsModel) {
    val running = model.running
    // A running cap shows its live window. Otherwise the pane offers to open it.
    if (running != null) {
        RunningCapBrowser(model.scope, running)
    } else {
        val jar = LocalUriHandler.current
        ChiefPanel(Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(Space.s3)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    ChiefIcon(ChiefIcon.CAPS, small = true)
                    Box(Modifier.width(Space.s2))
                    Text("Every chat here runs in your simulator — not the builder's.", color = Chief.colors.faint, style = Chief.type.meta)
                }
                Text("Open the web window to meet the door for this Cap on the device.", color = Chief.colors.muted, style = Chief.type.meta)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
                    if (model.opening) {
                        ChiefSpinner(Modifier.padding(end = Space.s2))
                        Text("Opening the web window…", color = Chief.colors.faint, style = Chief.type.meta)
                        Box(Modifier.width(Space.s3))
                    }
                    InlineTextButton("Open the web window ↗") { jar?.let { open(model, it) } }
                }
            }
        }
    }
}

/** Open in the builder or delete; deleting asks once more. */
@Composable
private fun CapActionBar(
    model: CapsModel,
    chosen: CapItem.Cap,
    onBuilder: () -> Unit,
) {
    // Arming is matched by slug, so a delete armed for another cap shows the normal bar here.
    if (model.armedCap?.slug == chosen.cap.slug) {
        InlineError("A cap's gone for good.")
        ButtonRow {
            ChiefButton(onClick = model::dismissArmed) { Text("Cancel") }
            ChiefButton(onClick = { model.deleteCap() }) { Text("Delete it for good") }
        }
    } else {
        ButtonRow {
            // The label reads Refocus only when custom is exactly true. Null counts as false.
            ChiefButton(onClick = onBuilder) { Text(if (chosen.cap.custom == true) "Refocus ↗" else "Open in builder ↗") }
            ChiefButton(onClick = { model.askDelete(chosen.cap) }) { Text("Delete") }
        }
    }
}

@Composable
private fun CapRuntimeRefocus(model: CapsModel, builderApi: BuilderApi?) {
    // There is no Refocus panel when the caps sit at a shared runtime or when there is no builder
    // api.
    if (model.capsAtSharedRuntimeCap || builderApi == null) return

    val capRefocus = CapRefocusModel(model, builderApi)
    val capEndpoint = builderApi.cellEndpoint
    ChiefPanel(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(Space.s3)) {
            Text("Refocus", color = Chief.colors.ink, style = Chief.type.bodySmall)
            Text(
                "Describe the job first. The hosted builder reads, plans, builds, tests, and installs through this Cap's own Cell.",
                color = Chief.colors.faint,
                style = Chief.type.meta,
            )
            ChiefTextField(
                value = capRefocus.request,
                onValueChange = { capRefocus.request = it },
                placeholder = "What should change?",
                enabled = !capRefocus.running,
                modifier = Modifier.fillMaxWidth(),
                minLines = 3,
            )
            ChiefButton(
                primary = true,
                enabled = !capRefocus.running,
                onClick = { capRefocus.improve(capEndpoint) },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(if (capRefocus.running) "Refocusing…" else "Refocus this Cap")
            }
        }
    }
}

/** The title of the chosen cap's detail. */
@Composable
private fun CapsDetailTitle(chosen: CapItem, model: CapsModel) {
    // This cast relies on the same rule as the detail body: any item that isn't a cap throws.
    ChiefPageTitle(model.detailTitle((chosen as CapItem.Cap).cap))
}

/** Back to the list of caps. */
@Composable
private fun CapsBackButton(onBack: () -> Unit) {
    ChiefButton(onClick = onBack, modifier = Modifier.padding(top = Space.s3)) { Text("← Back") }
}
