/*
 * Draws the whole caps screen and picks one view from a few flags: the builder, the cap author,
 * the example gallery, the review of a pending change, the caps list or one cap's detail. The
 * first matching view in that order wins. CapsPlace owns the view flags and hands data and actions
 * to the other composables, which read a shared CapsModel and call back into it or into lambdas
 * that flip those flags. The model, author and builder live in a holder kept per api, so they
 * outlast leaving the screen. Loading, reopening a cap and rereading runs happen in effects keyed
 * on the inputs and model state.
 */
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
import ai.selrira.chief.client.places.DirectoryGuest
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.chat.guestLine
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.PersonAvatar
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import ai.selrira.chief.shell.LocalAskChief
import ai.selrira.chief.shell.LocalShellAccount
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.places.manage.ManageWords
import ai.selrira.chief.shell.RowOrgMark
import ai.selrira.chief.theme.ChiefStatus
import ai.selrira.chief.theme.Glyph
import ai.selrira.chief.theme.PageRow
import java.time.Instant
import ai.selrira.chief.theme.Eyebrow
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ManageList
import ai.selrira.chief.theme.Tokens.Size
import androidx.compose.ui.draw.rotate
import ai.selrira.chief.client.places.PublicCapAddress
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.theme.PillTone
import ai.selrira.chief.theme.StatePill
import ai.selrira.chief.theme.chiefCard
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.places.manage.AskChiefBar
import ai.selrira.chief.places.manage.ManageTipNote
import ai.selrira.chief.shell.LocalOrgChoice
import ai.selrira.chief.shell.OrgScopeNote
import ai.selrira.chief.theme.EmptyAction
import ai.selrira.chief.theme.EmptyState
import ai.selrira.chief.theme.ManageColumn
import ai.selrira.chief.theme.ManageEmptyPanel
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler
import ai.selrira.chief.client.places.RunStatus
import ai.selrira.chief.theme.ManageSection
import androidx.compose.ui.semantics.SemanticsPropertyReceiver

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
    // Spaces may be absent, in which case the model gets a null sync engine.
    val spaces: SpacesModel? = LocalSpacesModel.current
    val engine: SyncEngine? = spaces?.sync
    // One holder per api, so the caps survive leaving and coming back.
    val holder = viewModel(key = "caps-" + System.identityHashCode(api)) { CapsHolder() }
    val model = holder.model
    // Both are reassigned on every recomposition, so the long-lived model always sees the current
    // engine and api, not the ones from when the holder was made.
    model.sync = engine
    model.chiefApiProvider = { api }
    // The author and builder come from the same holder as the model, so a half-written cap
    // survives leaving and returning too.
    val author = holder.author
    val builder = holder.builder
    val context = LocalContext.current

    // Reruns when the api or the cap to open changes. Without an opening, a change review and a
    // chosen cap are cleared so the list shows. This is skipped while the model is acting or
    // working, so a running action keeps its view.
    LaunchedEffect(api, opening) {
        if (opening == null && !model.acting && !model.working) {
            model.closeChange()
            model.choose(null)
        }
        // The order matters: the caps load first, then chat memory is attached, and only then is a
        // cap reopened or the list opened, so the reopen can find the loaded cap.
        model.load(api.caps)
        // Builder chats are kept in the private "chief.builder" shared preferences of the app
        // context.
        model.keepChats(PrefsBuilderMemory(context.getSharedPreferences("chief.builder", Context.MODE_PRIVATE)))
        if (opening != null) {
            model.reopen(CapsOpening.Cap(opening))
            // Tells the caller the opening was used, so it can clear it and not reopen the same
            // cap on the next run.
            opened()
        } else {
            model.open(CapsOpening.List)
        }
    }

    val chosen = model.chosen
    val reviewing: CapPendingChange? = model.reviewing
    // All view flags are saveable, so the current view survives a configuration change. keeping is
    // shared by the list menu, the author and the keep form.
    var gallery by rememberSaveable { mutableStateOf(false) }
    var galleryStart by rememberSaveable { mutableStateOf<String?>(null) }
    var making by rememberSaveable { mutableStateOf(false) }
    var galleryFromAdd by rememberSaveable { mutableStateOf(false) }
    var keeping by rememberSaveable { mutableStateOf(false) }
    val tips = rememberManageTips(api)
    var writing by rememberSaveable { mutableStateOf(false) }

    // Starts an empty author, not tied to a space, and switches to the author view.
    val makeNew = {
        author.begin(null)
        making = true
    }

    // Keyed on makingFor. A null value does nothing. A space starts the author for that space,
    // closes the builder and gallery so the author branch is reached, and then madeFor lets the
    // caller clear the request.
    LaunchedEffect(makingFor) {
        val space = makingFor ?: return@LaunchedEffect
        author.begin(space)
        writing = false
        gallery = false
        making = true
        madeFor()
    }

    // Same as the space case, but for a plain author. Going from true to false reruns the effect,
    // and it returns at once.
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
    // The keys rerun this whenever the list appears or leaves, a chat starts or stops, an
    // improvement starts or settles, or the caps load. Reading happens only while listing and after
    // the caps have loaded.
    LaunchedEffect(listing, author.chat.running, model.improvingAny, model.phase) {
        // Both conditions are checked inside the effect, so changes to the keys while not listing,
        // or before loading finishes, read nothing.
        if (listing && model.phase == CapsModel.Phase.Loaded) {
            model.readRuns()
        }
    }

    val uriHandler = LocalUriHandler.current
    // Opening a listed run goes through the model. The callback it gets resumes the author on the
    // author's own scope and shows the author view at once, while the resume runs.
    val goBack: (ListedRun) -> Unit = { run ->
        model.openRun(run, api, uriHandler, context) {
            author.scope.launch { api.resumeCapAuthor(author, run) }
            making = true
        }
    }

    // A freshly made cap: leave the author, offer its request as a tip, and show the cap.
    LaunchedEffect(author.made) {
        // Runs only when a made cap appears. A null value, including the one left after reset,
        // returns early.
        val made = author.made ?: return@LaunchedEffect
        // The author view is closed before reset, so the list or detail shows while the made cap
        // is handed to the model.
        making = false
        // The request is trimmed, and a blank one is not offered as a tip.
        author.request.trim().takeIf { it.isNotEmpty() }?.let { tips.offer(Place.CAPS, it) }
        author.reset()
        // Reset clears author.made, which restarts this effect: the cap is shown on the model's scope.
        model.scope.launch { model.showMade(made) }
    }

    Box(Modifier.fillMaxSize().background(Chief.colors.bg)) {
        // Branch order is the view priority: builder, then author, then gallery, then review, then
        // list, then detail. For example, with making and chosen both set, the author shows.
        when {
            writing -> {
                // Back is ignored while the builder has work in flight, so leaving can't cut off a
                // running step.
                BackHandler(enabled = builder.working == null) { writing = false }
                Column(
                    Modifier
                        .fillMaxSize()
                        .statusBarsPadding()
                        .verticalScroll(rememberScrollState())
                        .padding(start = Space.s4, top = Space.s2, end = Space.s4, bottom = Space.s6),
                ) {
                    // When the builder finishes, it is reset with "work" before the builder view
                    // closes, so the next opening starts fresh.
                    CapBuilderPage(api.builder, builder) {
                        builder.startOver("work")
                        writing = false
                    }
                }
            }
            making -> {
                // Back is ignored while the author works.
                BackHandler(enabled = !author.working) { making = false }
                Column(
                    Modifier
                        .fillMaxSize()
                        .statusBarsPadding()
                        .verticalScroll(rememberScrollState())
                        .padding(start = Space.s4, top = Space.s2, end = Space.s4, bottom = Space.s6),
                ) {
                    // Remembered per api and run on the model's scope, so example picks outlive
                    // this branch leaving composition.
                    val examples = remember(api) { CapGalleryModel(api, model.scope) }
                    CapAuthorPage(
                        api.caps,
                        author,
                        { writing = true },
                        {
                            // Picking an example opens the gallery at it and marks that it came
                            // from adding, so closing the gallery returns to the author, not the
                            // list.
                            CapExamplesPick(examples, author.request) { id ->
                                galleryStart = id
                                galleryFromAdd = true
                                making = false
                                gallery = true
                            }
                        },
                        {
                            author.reset()
                            making = true
                        },
                        {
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
            // This branch runs only when a start id is set, which the !! below relies on. gallery
            // alone, with no start, falls through to the later branches.
            gallery && galleryStart != null -> {
                CapGalleryPage(api, galleryStart!!, model.scope) {
                    gallery = false
                    galleryStart = null
                    // Returns to the author only if the gallery was opened from it, and clears the
                    // mark so a later gallery from the list doesn't do the same.
                    if (galleryFromAdd) making = true
                    galleryFromAdd = false
                    // A cap made from the example shows in the list now.
                    model.scope.launch { model.reload() }
                }
            }
            // A review shows only while a cap is chosen. A pending change with no chosen cap falls
            // through to the list.
            chosen != null && reviewing != null -> {
                // Back closes the review, but not while the model is working.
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
            // The list shows when no cap is chosen and no other view flag is set.
            chosen == null -> {
                PlacePage(
                    Place.CAPS,
                    PlaceAction("Add a cap", ChiefIcon.PLUS, perform = { makeNew() }),
                    more = listOf(
                        PlaceAction("Keep a cap someone gave you", perform = { keeping = true }),
                        PlaceAction("Open Shared with you", perform = { openShared() }),
                    ),
                ) {
                    // Opening the gallery from the list clears galleryFromAdd, so closing it lands
                    // back on the list.
                    CapsListBody(
                        model,
                        api,
                        tips,
                        { makeNew() },
                        goBack,
                        { start ->
                            galleryStart = start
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
                // Back clears the chosen cap, and is ignored while the model is acting or working.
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
                    // The builder's done action switches to the builder view.
                    CapDetailBody(model, chosen, builder, api.builder, { writing = true }, openGuest)
                }
            }
        }
        // Drawn inside the Box after every branch, so the undo bar sits over whichever view shows.
        UndoSnackbar(model.undo, Modifier.align(Alignment.BottomCenter))
    }

    // The share sheet and the confirmation dialog sit outside the Box and show over any view.
    // Choosing from the share sheet selects that item in the model.
    CapShareSheet(model) { item -> model.choose(item) }
    // The dialog shows only while the model holds a confirmation. Confirming runs on the model's
    // scope, so it keeps going if this screen leaves.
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

/**
 * A row for one guest of a cap, indented under its cap row. Unread guests get a bolder name and a
 * small dot, and tapping calls onClick.
 */
@Composable
fun CapGuestRow(guest: DirectoryGuest, onClick: () -> Unit) {
    val colors = Chief.colors
    // The guest line is built once and used both as visible detail and in the spoken description,
    // so the two always match.
    val s = guestLine(guest)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = Tokens.Size.target)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = "${guest.name}, $s" }
            .padding(vertical = Tokens.Space.s2)
            // Start inset: row padding, the 40.dp leading slot and its gap
            .padding(start = Tokens.Space.s4 + 40.dp + Tokens.Space.s3, end = Tokens.Space.s4),
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PersonAvatar(guest.name, null, size = 22.dp)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(1.dp),
        ) {
            ChiefText(
                guest.name,
                (if (guest.unread > 0) ChiefType.uiStrong else ChiefType.ui).at(14f),
                colors.text,
                maxLines = 1,
            )
            ChiefText(s, ChiefType.small, colors.textSecondary, maxLines = 1)
        }
        if (guest.unread > 0) {
            Box(Modifier.size(8.dp).background(colors.info, CircleShape))
        }
    }
}

/**
 * The title of a cap's detail page, a subtitle on who made it and for whom, and a favorite star
 * for made caps with an id.
 */
@Composable
fun CapsDetailTitle(item: CapItem, model: CapsModel) {
    val colors = Chief.colors
    // Uses not read yet count as none, so madeAt finds no date and the " on …" part is dropped.
    val uses = model.uses.value ?: emptyList()
    val list = mutableListOf<String>()
    when (item.kind) {
        CapItem.Kind.HELD -> {
            // A held cap reads "Made by someone else", plus " · who" when who is known.
            val who = item.who?.let { " · $it" } ?: ""
            list.add("Made by someone else$who")
        }
        CapItem.Kind.MADE -> {
            item.who?.let { list.add("For $it") }
            val on = CapsModel.madeAt(uses)?.let { " on " + CapsTime.day(it) } ?: ""
            // Capitalised only when it leads. With who "Team" and a made date, the subtitle reads
            // "For Team · made by you on <day>". Without who, it reads "Made by you on <day>".
            val made = if (list.isEmpty()) "Made" else "made"
            // Falls back to "you" when madeBy is null.
            list.add(made + " by " + (item.madeBy ?: "you") + on)
        }
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            ChiefText(
                item.title,
                ChiefType.heading.at(18f),
                colors.text,
                Modifier.semantics { heading() },
                maxLines = 2,
            )
            ChiefText(
                if (list.isEmpty()) "A cap" else list.joinToString(" · "),
                ChiefType.small.at(13f),
                colors.textSecondary,
                maxLines = 2,
            )
        }
        // The star is offered only for made caps with an id, and is disabled while the model is
        // acting or working.
        if (item.kind == CapItem.Kind.MADE && item.capId != null) {
            val enabled = !model.acting && !model.working
            Box(
                modifier = Modifier
                    .size(Tokens.Size.target)
                    .clickable(enabled = enabled, role = Role.Button) { model.toggleFavorite(item) }
                    .semantics {
                        contentDescription = if (item.favorite) "Remove from favorites" else "Add to favorites"
                    },
                contentAlignment = Alignment.Center,
            ) {
                ChiefText(
                    if (item.favorite) "★" else "☆",
                    ChiefType.ui.at(20f),
                    if (item.favorite) colors.accentText else colors.textMuted,
                )
            }
        }
    }
}

/**
 * The body of one cap's detail: notes, the cap card, then sections chosen by the cap's kind and
 * whether it's live, and finally its public addresses or an offer to publish.
 */
@Composable
fun CapDetailBody(
    model: CapsModel,
    item: CapItem,
    builder: CapBuilderModel,
    builderApi: BuilderApi,
    onDone: () -> Unit,
    openGuest: (String) -> Unit = {},
) {
    val colors = Chief.colors
    val ask = LocalAskChief.current
    val account = LocalShellAccount.current
    val owner = account?.person?.name
    // Either " (<id>)" for a cap with an id or empty, appended to the title in the questions asked
    // of Chief.
    val quotedId = item.capId?.let { " ($it)" }.orEmpty()
    Column(
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.S7),
        horizontalAlignment = Alignment.Start,
    ) {
        model.outcome?.let { CapsNote(NoteTone.SUCCESS, it) }
        model.actionFailure?.let { FailureNote(it) }
        val shape = model.handOver
        val currentUses = model.uses.value
        CapCard(
            item = item,
            handOver = shape,
            list = currentUses,
            note = owner,
            revoke = remember(model, item) { { model.ask(CapsModel.Confirmation.Revoke(item)) } },
            remove = remember(model, item) { { model.ask(CapsModel.Confirmation.RemoveHeld(item)) } },
        )

        // The check relationship, for live made caps only.
        val settings = model.page.value
        // The check is kept only for live made caps, so held or ended caps never draw the check
        // section.
        val check = settings?.check
            ?.takeIf { item.kind == CapItem.Kind.MADE && item.state.isLive() }
        if (check != null && settings != null) {
            // Chooses the first tab. It is ASK when questions exist and weren't refused, else USE
            // when forms are on and there are forms to try, else GUEST. For example, refused
            // questions with forms and one try form give USE.
            val defaultTab = when {
                check.questions?.refused == null && check.questions != null -> CapCheckWords.Tab.ASK
                check.forms && settings.tryForms.isNotEmpty() -> CapCheckWords.Tab.USE
                else -> CapCheckWords.Tab.GUEST
            }
            // Keyed on the cap id, so the default applies when a cap is first shown. It is
            // recomputed only when the id changes, not when the check changes.
            val tabState = remember(item.capId) { mutableStateOf(defaultTab) }
            val receipt = check.receipt
            val resetReceipt = remember(tabState) { { tabState.resetTab() } }
            CapCheckReceipt(receipt, resetReceipt)
            val current = tabState.currentTab()
            val onTab = remember(tabState) { { tab: CapCheckWords.Tab -> tabState.selectTab(tab) } }
            CapCheckSection(model, item, settings, check, current, onTab)
        }

        // Live caps that are not held and list no abilities offer to ask Chief what they allow.
        if (item.kind != CapItem.Kind.HELD && item.state.isLive() && item.abilities.isEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.S3)) {
                ChiefText(
                    "Ask Chief what this cap lets its holder do, and within which limits.",
                    style = ChiefType.small,
                    color = colors.textSecondary,
                )
                ChiefButton(
                    remember(ask, item, quotedId) { { askAboutCap(ask, item, quotedId) } },
                    ButtonKind.SECONDARY,
                    true,
                ) {
                    ChiefText(
                        "Describe this capability",
                        style = ChiefType.small,
                        color = colors.textSecondary,
                    )
                }
            }
        }
        // A made cap that is no longer live can still be asked about.
        if (item.kind == CapItem.Kind.MADE && !item.state.isLive()) {
            ChiefButton(
                remember(ask, item, quotedId) { { askAboutMadeCap(ask, item, quotedId) } },
                ButtonKind.SECONDARY,
                true,
            ) {
                ChiefText(
                    "Ask Chief about this cap",
                    style = ChiefType.small,
                    color = colors.textSecondary,
                )
            }
        }

        // The rest of a made cap's surface: its settings, changes, improvement, sharing,
        // suggestions, uses and the advanced section.
        if (item.kind == CapItem.Kind.MADE) {
            // Settings show only while live, but changes below show for any made cap whose page
            // has loaded.
            settings?.let {
                if (item.state.isLive()) {
                    CapSettingsSection(model, item, it)
                }
            }
            (model.page as? CapsPart.Failed)?.let {
                CapsNote(NoteTone.WARNING, "Its settings couldn't be read. ${it.error.message}")
            }
            settings?.let { CapChangesSection(model, it.changes) }
            if (item.state.isLive()) CapImproveBox(model, item)
            model.shareLink.value?.let { CapShareSection(model, item, it, openGuest) }
            model.suggestions.value?.let { CapSuggestionsSection(model, item, it) }
            // Shown on every made cap.
            UsesSection(model, owner)
            // The advanced section needs the cap id. A made cap without one skips it.
            val rowId = item.capId
            if (rowId != null) {
                CapAdvancedSection(builder, builderApi, rowId, onDone)
            }
        }

        // Published addresses.
        val addresses = model.addresses(item)
        if (addresses.isNotEmpty()) {
            PublicSection(model, addresses)
        }
        val rowId = item.capId
        // Publishing is offered only for a live made cap with an id that has no public address
        // yet. Once an address exists, the public section takes its place.
        if (addresses.isEmpty() && item.kind == CapItem.Kind.MADE && item.state.isLive() && rowId != null) {
            CapPublishSection(
                model = model,
                item = item,
                capId = rowId,
                page = model.page.value,
            )
        }
        if (item.kind == CapItem.Kind.HELD) {
            ChiefText(
                "Someone else made this cap, and Chief keeps its link for you so your agents can " +
                    "use it. It stays its maker's, to revoke.",
                style = ChiefType.small,
                color = colors.textSecondary,
            )
        }
    }
}

/** Asks Chief what a live cap lets its holder do. */
internal fun askAboutCap(ask: (String) -> Unit, item: CapItem, quotedId: String) {
    // Wraps the title in curly quotes and appends the quoted id, if any, before handing the
    // question to Chief.
    ask("What does my cap \u201c${item.title}\u201d$quotedId let its holder do, and within which limits?")
}

/** Asks Chief about a cap of the person's that is no longer live. */
internal fun askAboutMadeCap(ask: (String) -> Unit, item: CapItem, quotedId: String) {
    ask("Tell me about my cap \u201c${item.title}\u201d$quotedId: what it did, and why it no longer works.")
}

/**
 * One row of the caps list, with its context menu and the chosen-row highlight.
 */
@Composable
fun CapRow(item: CapItem, model: CapsModel) {
    val chief = Chief.colors
    val ask = LocalAskChief.current
    // The time is read on each composition, so time-left words are only as fresh as the last
    // recomposition.
    val clock = Instant.now()
    val words = rowWords(item, clock)
    // Row actions stay disabled while the model is busy.
    val enabled = !model.acting && !model.working
    // Only revoked and expired caps get a status badge. Live and low caps show none.
    val status = when (item.state) {
        CapState.REVOKED -> ChiefStatus.STOPPED
        CapState.EXPIRED -> ChiefStatus.EXPIRED
        else -> null
    }
    PageRow(
        title = if (item.favorite) "${item.title} ★" else item.title,
        subtitle = words,
        status = status,
        menu = listOfNotNull<MenuAction>(
            if (item.kind == CapItem.Kind.MADE && item.capId != null && item.byLink && item.state.isLive())
                MenuAction("Share", enabled = enabled) {
                    model shareCap item
                } else null,
            MenuAction("Open", enabled = enabled) {
                // Open hands the model the item's id, while tapping the row passes the item
                // itself.
                model openCap item
            },
            MenuAction(ManageWords.askAbout(item.title)) { ask(ManageWords.aboutCap(item.title)) },
        ),
        leading = item.org?.mark?.let {
            { RowOrgMark(item.org) }
        },
        action = {
            val icon = item.abilities.firstOrNull()?.icon ?: ChiefIcon.CAP
            Glyph(icon, size = 32.dp)
        },
        onClick = { if (enabled) model choose item },
        modifier = if (model.chosenId == item.id)
            Modifier.background(chief.subtle)
        else Modifier,
    )
}

/**
 * Failure message rendered inline, with a button to open the failure's
 * web link when it has an http(s) one.
 */
@Composable
fun FailureNote(e: ChiefError) {
    val links = LocalUriHandler.current
    Column(verticalArrangement = Arrangement.spacedBy(Space.s2)) {
        CapsNote(NoteTone.DANGER, e.message)
        // Only http(s) links are offered.
        e.openUrl?.takeIf { it.startsWith("https://") || it.startsWith("http://") }
            ?.let { url ->
                ChiefButton({ links.openUri(url) }, ButtonKind.SECONDARY, true) {
                    Text("Open this on the web")
                }
            }
    }
}

// Collapsible "Ended" section listing the inactive caps.
@Composable
fun InactiveGroup(list: List<CapItem>, model: CapsModel, openGuest: (String) -> Unit) {
    // Collapsed by default, and the state is saveable, so it survives a configuration change.
    if (list.isEmpty()) return  // never render a childless "Ended" header
    val colors = Chief.colors
    var expanded by rememberSaveable { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = Size.target)
                .clickable(role = Role.Button) { expanded = !expanded }
                .semantics {
                    // Reads, for example, "Ended entries, 3, collapsed" for three ended caps
                    // before opening.
                    contentDescription = "Ended entries, " + list.size +
                        if (expanded) ", expanded" else ", collapsed"
                },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Space.s2),
        ) {
            Eyebrow("Ended \u00B7 " + list.size, Modifier.weight(1f))
            ChiefIconView(
                ChiefIcon.CHEVRON, colors.textMuted, 12.dp, modifier = Modifier.rotate(if (expanded) 90f else 0f),
            )
        }
        // Caps are shown only while the section is expanded.
        if (expanded) {
            ManageList(list, itemKey = { it.id }) { inactive ->
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    CapWithGuests(inactive, model, openGuest)
                }
            }
        }
    }
}

/**
 * One card per public address, each with the address as selectable monospace text, a state pill,
 * any problem, a summary and, when allowed, an unpublish button.
 */
@Composable
internal fun PublicSection(model: CapsModel, addresses: List<PublicCapAddress>) {
    val palette = Chief.colors
    Column(verticalArrangement = Arrangement.spacedBy(Space.s3)) {
        Eyebrow("Public")
        addresses.forEach { address ->
            val (label, tone) = publicState(address)
            Column(
                Modifier.fillMaxWidth().chiefCard(palette).padding(Space.s4),
                verticalArrangement = Arrangement.spacedBy(Space.s3),
            ) {
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(Space.s3)) {
                    SelectionContainer(Modifier.weight(1f)) { ChiefText(address.address, ChiefType.mono, palette.text, maxLines = 2) }
                    StatePill(label, tone)
                }
                val problem = address.problem
                if (problem != null) CapsNote(NoteTone.WARNING, problem)
                ChiefText(publicWords(address), ChiefType.small, palette.textSecondary)
                if (address.mayUnpublish) {
                    // Unpublish asks the model for a confirmation first, and is disabled while the
                    // model is acting.
                    ChiefButton({ model.ask(CapsModel.Confirmation.Unpublish(address)) }, ButtonKind.DANGER, true, enabled = !model.acting) {
                        Text("Unpublish")
                    }
                }
            }
        }
    }
}

/** The pill of a public address: published, held for an approval, proposed, or in trouble. */
internal fun publicState(address: PublicCapAddress): Pair<String, PillTone> = when {
    // A problem outranks any status, so a published address with a problem shows "Needs a look".
    // Unknown statuses show as-is with a plain pill.
    address.problem != null -> "Needs a look" to PillTone.WARN
    address.status == "published" -> "Published" to PillTone.OK
    address.status == "held" -> "Held" to PillTone.WAITING
    address.status == "proposed" -> "Proposed" to PillTone.INFO
    else -> address.status to PillTone.PLAIN
}

/**
 * Builds the sentence under a public address. It always starts with who it is under, falling back
 * to "your org".
 */
internal fun publicWords(address: PublicCapAddress): String {
    var words = "Under ${address.orgName ?: "your org"}, anyone may use it without a link."
    val limits = address.limits
    val hour = limits?.perCallerHour
    val day = limits?.perCallerDay
    val orgHour = limits?.perHour
    val orgDay = limits?.perDay
    // Limits are added only when all four are present and the per-caller hour limit isn't
    // negative. For hour 3, day 10, org hour 50 and org day 200, it adds the counted hour, then
    // "and 10 a day; 50 an hour and 200 a day in all."
    if (hour != null && day != null && orgHour != null && orgDay != null && hour >= 0) {
        words += " Each caller may run it ${CapsWords.count(hour, "time")} an hour and $day a day; " +
            "$orgHour an hour and $orgDay a day in all."
    }
    val askWrites = address.askWrites
    if (askWrites != null) {
        // A null askWrites adds nothing. True or false each add their own sentence.
        words += if (askWrites) " What changes something asks you first." else " What changes something runs without asking you."
    }
    // The text starts non-empty and only grows, so this postcondition holds on every path.
    check(ContractKind.POSTCONDITION, words.isNotEmpty()) { "public words are never empty" }
    return words
}

/**
 * Builds a row's subtitle from who, plus a kind-specific part, joined with " · ".
 */
internal fun rowWords(item: CapItem, now: Instant): String {
    val bits = ArrayList<String>()
    item.who?.let { bits.add(it) }
    when (item.kind) {
        // A held cap with no keptAt adds only its who, if any.
        CapItem.Kind.HELD -> item.keptAt?.let { bits.add("kept ${CapsTime.day(it)}") }
        CapItem.Kind.MADE -> {
            val expires = item.expiresAt
            if (item.state.isLive()) {
                val turns = item.turnsLeft
                // A live cap shows its turns left when it has a turn count, else the time left
                // until it expires, even when that time is null.
                bits.add(if (turns != null) "${CapsWords.count(turns.toInt(), "turn")} left" else CapsTime.left(expires, now))
            } else if (item.state == CapState.REVOKED) {
                bits.add("revoked")
            } else if (expires != null) {
                // An expired cap says "today" or "yesterday" relative to now, else the day.
                val day = if (CapsTime.isToday(expires, now)) "today"
                    else if (CapsTime.isYesterday(expires, now)) "yesterday" else CapsTime.day(expires)
                bits.add("expired $day")
            } else bits.add("expired")
        }
    }
    // For a low made cap, the last bit moves to the front. A time bit such as "2h left" becomes
    // "Expires in 2h", so ["For Team", "2h left"] reads "Expires in 2h · For Team". A bit naming
    // turns moves unchanged.
    if (item.state == CapState.LOW && item.kind == CapItem.Kind.MADE && bits.isNotEmpty()) {
        // The last bit is the time-left; lead with the trouble.
        val last = bits.removeAt(bits.lastIndex)
        bits.add(0, if (last.endsWith(" left") && !last.contains("turn")) "Expires in ${last.removeSuffix(" left")}" else last)
    }
    // With no bits, the state's own words are used. The check then fails only if those are empty
    // too.
    val words = bits.joinToString(" · ").ifEmpty { item.state.words }
    check(ContractKind.POSTCONDITION, words.isNotEmpty()) { "row words are never empty" }
    return words
}

/** The caps list: notes, the keep form, and the caps grouped by state, or a reading, failed or empty view. */
@Composable
internal fun CapsListBody(
    model: CapsModel,
    api: ChiefApi,
    tips: ManageTips,
    make: () -> Unit,
    goBack: (ListedRun) -> Unit,
    gallery: (String) -> Unit,
    keeping: Boolean,
    closeKeeping: () -> Unit,
    openGuest: (String) -> Unit,
) {
    // This scope belongs to the list, so a retry started here stops if the list leaves.
    val scope = rememberCoroutineScope()
    ManageColumn {
        AskChiefBar(ManageWords.CAPS_ASK)
        ManageTipNote(tips, Place.CAPS)
        val outcome = model.outcome
        if (outcome != null) CapsNote(NoteTone.SUCCESS, outcome)
        val actionFailure = model.actionFailure
        if (actionFailure != null) CapsNote(NoteTone.DANGER, actionFailure.message)
        if (keeping) CapKeepForm(model) { closeKeeping() }
        val phase = model.phase
        when {
            // While loading, including before the first load, only the reading view shows.
            phase is CapsModel.Phase.Idle || phase is CapsModel.Phase.Loading ->
                CapsReading("Reading your caps…")
            // A failure with no caps on hand shows the error with a retry. A failure with caps
            // keeps the last list and adds a warning above it.
            phase is CapsModel.Phase.Failed && model.items.isEmpty() ->
                EmptyState(
                    ChiefIcon.ALERT,
                    "Caps couldn't be read",
                    phase.error.message,
                    action = EmptyAction("Try again", ButtonKind.SECONDARY, ChiefIcon.REFRESH) { scope.launch { model.reload() } },
                )
            else -> {
                if (phase is CapsModel.Phase.Failed) {
                    CapsNote(NoteTone.WARNING, "This is what Chief said last. ${phase.error.message}")
                }
                model.notes.forEach { note -> CapsNote(NoteTone.INFO, note) }
                val idle = !model.acting && !model.working
                // Despite its name, this lambda discards the run on the model's scope. The waiting
                // and in-progress groups get both it and goBack.
                val goBackFn: (ListedRun) -> Unit = { run -> model.scope.launch { model.discard(run) } }
                if (model.items.isEmpty()) {
                    // Runs still waiting or in progress show even with no caps, above the empty
                    // panel and the examples.
                    WaitingCaps(model, goBack, idle, goBackFn)
                    InProgressCaps(model, goBack, idle, goBackFn)
                    val empty = Place.CAPS.empty
                    ManageEmptyPanel(empty.title, empty.message) {
                        ChiefButton(onClick = make, kind = ButtonKind.PRIMARY, fullWidth = true) { Text("Add") }
                    }
                    CapExamples(api, gallery)
                } else {
                    // Narrows each group to the chosen org, if one is chosen.
                    val choice = LocalOrgChoice.current
                    // With no org chosen, every cap is kept. Only the made, held and ended groups
                    // are filtered, and the waiting and in-progress runs and public caps are not.
                    val filter: (List<CapItem>) -> List<CapItem> = { list ->
                        if (choice == null) list else list.filter { choice.keeps(it.org) }
                    }
                    OrgScopeNote()
                    WaitingCaps(model, goBack, idle, goBackFn)
                    CapGroup("Made by you", filter(model.live), model, openGuest)
                    InProgressCaps(model, goBack, idle, goBackFn)
                    CapGroup("Held by you", filter(model.heldByYou), model)
                    InactiveGroup(filter(model.ended), model, openGuest)
                    if (model.publicCaps.isNotEmpty()) PublicGroup(model)
                }
            }
        }
    }
}

/**
 * Caps still being built, each showing its stage, whether it waits on you and how
 * long ago it started. Nothing is drawn when there are no runs.
 */
@Composable
fun InProgressGroup(title: String, runs: List<ListedRun>, goBack: (ListedRun) -> Unit, free: Boolean, discard: (ListedRun) -> Unit) {
    // Shows a titled, counted section with one row per run. Every row can be opened, and discard
    // follows the free flag.
    if (runs.isEmpty()) return
    ManageSection(title, runs.size) {
        ManageList(runs) { run ->
            InProgressRow(run, free, { discard(run) }, { goBack(run) })
        }
    }
}

@Composable
fun InProgressRow(
    run: ListedRun,
    canAct: Boolean,
    discard: () -> Unit,
    goBack: () -> Unit,
) {
    // The detail joins only the parts present, in this order: what the status stands for,
    // "changing a cap", "from a template" and how long ago it started. For example, a template run
    // that isn't changing a cap reads "<stands> · from a template · <ago>".
    val stands = BuilderWords.stands(run.status)
    val changing = if (run.changing != null) "changing a cap" else null
    val fromTemplate = if (run.template) "from a template" else null
    val detail = listOfNotNull(stands, changing, fromTemplate, CapsTime.ago(run.startedAt, Instant.now())).joinToString(" · ")
    // Runs waiting on the person show that status, and every other run shows as working.
    val state = if (run.waitsOnYou) ChiefStatus.WAITING_ON_YOU else ChiefStatus.WORKING
    // A running run gets the work icon, and any other status gets the pen.
    val icon = if (run.status == RunStatus.RUNNING) ChiefIcon.WORK else ChiefIcon.PEN

    PageRow(
        title = run.request,
        subtitle = detail,
        status = state,
        leading = {
            Glyph(icon, size = 32.dp)
        },
        menu = listOf(
            MenuAction(if (run.waitsOnYou) "Continue" else "Open", perform = goBack),
            MenuAction("Discard", danger = true, enabled = canAct, perform = discard),
        ),
        onClick = goBack,
    )
}

/**
 * A titled list of caps, each followed by its guests; [openGuest] opens a guest's
 * space. Nothing is drawn when there are no items.
 */
@Composable
fun CapGroup(title: String, items: List<CapItem>, model: CapsModel, openGuest: (String) -> Unit = {}) {
    // The title counts the items passed in, so a filtered list gives the filtered count.
    if (items.isEmpty()) return
    ManageSection(title, items.size) {
        ManageList(items, itemKey = { it.id }) { item ->
            CapWithGuests(item, model, openGuest)
        }
    }
}

/**
 * Draws the cap row, then one row per guest the model lists for the cap. Tapping a guest opens
 * that guest's space id.
 */
@Composable
fun CapWithGuests(item: CapItem, model: CapsModel, openGuest: (String) -> Unit) {
    CapRow(item, model)
    for (guest in model.guests(item)) {
        CapGuestRow(guest) { openGuest(guest.spaceId) }
    }
}

/** Reads a guest row as its name, its detail and whether it has anything unread. */
internal fun guestSemantics(guest: DirectoryGuest, detail: String, semantics: SemanticsPropertyReceiver) {
    // Joins the name with ", guest", the detail and "Unread" when unread is above zero, separated
    // by commas. For example, "Guest, guest, <detail>, Unread", or without the last part when
    // nothing is unread.
    semantics.contentDescription = listOfNotNull(
        "${guest.name}, guest",
        detail,
        if (guest.unread > 0) "Unread" else null,
    ).joinToString(", ")
}

/** Whether the ended section is expanded; it starts collapsed. */
internal fun newInactiveState(): MutableState<Boolean> = mutableStateOf(false)

/** Opens or shuts the ended section. */
internal fun toggleInactive(state: MutableState<Boolean>) {
    // Flips the expanded flag, so two calls return it to where it began.
    state.value = !state.value
}

/** The ended section's voice: how many are inside and whether it opens. */
internal fun inactiveSemantics(list: List<CapItem>, state: MutableState<Boolean>, semantics: SemanticsPropertyReceiver) {
    // Names the action a tap would take: "Collapse" while expanded, "Expand" while collapsed. For
    // example, "Ended, 2, Expand".
    semantics.contentDescription = "Ended, ${list.size}, " +
        if (state.value) "Collapse" else "Expand"
}

/** Keys an ended cap's row by its id. */
internal fun inactiveKey(item: CapItem): Any = item.id

/** The section listing the model's public caps. */
@Composable
internal fun PublicGroup(model: CapsModel) {
    // The section's count is the number of public caps, and each address gets one group item.
    val publicCaps = model.publicCaps
    ManageSection("Public", publicCaps.size) {
        ManageList(publicCaps) { address ->
            PublicCapGroupItem(address, model)
        }
    }
}

/** Shares the cap through the model. */
internal infix fun CapsModel.shareCap(item: CapItem) = share(item)

/** Hands the cap's id to the model's picker. */
internal infix fun CapsModel.openCap(item: CapItem) = choose(item.id)

/** Opens the about page for the cap's title. */
internal fun openAboutCap(open: (String) -> Unit, item: CapItem) = open(ManageWords.aboutCap(item.title))
