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
import ai.selrira.chief.theme.ChiefButton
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
            author.scope.launch { api.resumeCapAuthor(author, run) }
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
        // Reset clears author.made, which restarts this effect: the cap is shown on the model's scope.
        model.scope.launch { model.showMade(made) }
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
                        builder.startOver("work")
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
                    PlaceAction("Add a cap", ChiefIcon.PLUS, perform = { makeNew() }),
                    more = listOf(
                        PlaceAction("Keep a cap someone gave you", perform = { keeping = true }),
                        PlaceAction("Open Shared with you", perform = { openShared() }),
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
                    CapDetailBody(model, chosen, builder, api.builder, { writing = true }, openGuest)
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
            { model.scope.launch { model.confirm() } },
            { model.dismissConfirmation() },
        )
    }
}

/** Back to the list of caps. */
@Composable
private fun CapsBackButton(onBack: () -> Unit) {
    ChiefButton(onClick = onBack, modifier = Modifier.padding(top = Space.s3)) { Text("← Back") }
}
