package ai.selrira.chief.places.caps

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.CapGallery
import ai.selrira.chief.client.places.GalleryCard
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.BackHandler
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.LifecycleEventEffect
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.keys.KeysBrowser
import ai.selrira.chief.places.keys.KeysModel
import ai.selrira.chief.places.keys.ServicePage
import ai.selrira.chief.places.manage.ManageWords
import ai.selrira.chief.places.manage.rememberManageTips
import ai.selrira.chief.shell.Place
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.CardEmptyLine
import ai.selrira.chief.theme.FailedNote
import ai.selrira.chief.theme.ManageLink
import ai.selrira.chief.theme.ManageList
import ai.selrira.chief.theme.ManageRow
import ai.selrira.chief.theme.ManageSection
import ai.selrira.chief.theme.MenuAction
import ai.selrira.chief.theme.RowMenuSheet
import ai.selrira.chief.theme.Tokens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.lifecycle.Lifecycle

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope

@Composable
fun CapExamples(api: ChiefApi, start: (String) -> Unit) {
    val colors = Chief.colors
    val preview = LocalUriHandler.current
    // Starts empty and asks the library once per api; a failed read shows nothing.
    val gallery = remember(api) { mutableStateOf<CapGallery?>(null) }
    LaunchedEffect(api) { gallery.value = try { api.library.gallery() } catch (_: ChiefError) { null } }
    val shown = gallery.value ?: return
    if (shown.total == 0) return
    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s4)) {
        // Rows here are never disabled by a running search. Either group is left out when it has
        // no cards, because ExampleGroup returns early.
        ExampleGroup(
            title = "Ready with your connections",
            cards = shown.ready,
            working = false,
            use = start,
            preview = { preview.openUri(it) },
        )
        ExampleGroup(
            title = "Needs a connection",
            cards = shown.connect,
            working = false,
            use = start,
            preview = { preview.openUri(it) },
        )
    }
}

// The gallery's picker: it asks the library which examples fit the words typed so
// far, after a short settle delay, and lays out what fits. A search that finds
// nothing says so and offers the full list back.
@Composable
fun CapExamplesPick(
    model: CapGalleryModel,
    words: String,
    use: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val preview = LocalUriHandler.current
    // Wait a moment once something is on hand, so rapid typing does not spam the
    // library. Skip when the answer on hand already matches the words and the list
    // is not grouped by kind.
    LaunchedEffect(words) {
        val held = model.gallery
        // Words are compared trimmed and cut to 200 characters, so extra spaces or text past the
        // 200th character never start a new search. The held answer is reused only for a flat
        // list; a list grouped by kind is always searched again.
        if (held != null && words.trim().take(200) == held.query && !model.byKind) return@LaunchedEffect
        // LaunchedEffect is keyed on the words, so a new keystroke cancels this wait and the
        // search behind it. Only words left alone for 300 ms reach the library. The first search,
        // with nothing held, goes out at once.
        if (held != null) delay(300)
        model.search(words)
    }
    val gallery = model.gallery
    if (gallery == null) {
        val notice = model.notice
        // A read in progress takes priority over a stored notice. With neither, the spot stays
        // empty.
        when {
            model.working -> CapsReading("Reading the examples\u2026")
            notice != null -> FailedNote(
                words = notice,
                recovery = "Try again",
                onRecovery = { scope.launch { model.search(words) } },
            )
        }
        return
    }
    if (gallery.total == 0) {
        val noMatch = "No example matches" +
            if (gallery.query.isNotEmpty()) " \u201c${gallery.query}\u201d" else ""
        // Searching with empty words brings back the unfiltered list.
        CardEmptyLine(noMatch, "See them all") { scope.launch { model.search("") } }
    } else if (gallery.all && model.byKind) {
        // The full list opens one band per kind, in the library's own order; kinds
        // the library does not list come after it.
        val everything = gallery.ready + gallery.connect
        // Order is the library's category list, kept only where some card uses it, then unlisted
        // categories in first-seen order. Example: categories [A, B, C] and cards in B, D, A, D
        // give bands A, B, D.
        val kinds = gallery.categories.filter { c -> everything.any { it.category == c } } +
            everything.mapNotNull { it.category }.filter { it !in gallery.categories }.distinct()
        for (category in kinds) {
            ExampleGroup(
                title = category,
                cards = everything.filter { it.category == category },
                working = model.working,
                use = use,
                preview = { preview.openUri(it) },
            )
        }
        // Cards without a kind land last rather than vanishing.
        val stray = everything.filter { it.category == null }
        if (stray.isNotEmpty()) {
            ExampleGroup(
                title = "Other",
                cards = stray,
                working = model.working,
                use = use,
                preview = { preview.openUri(it) },
            )
        }
    } else {
        // Otherwise one flat list, in the library's order.
        val answered = gallery.ready + gallery.connect
        ManageList(answered, { it.id }) { card ->
            ExampleRow(
                card = card,
                working = model.working,
                use = { use(card.id) },
                preview = { preview.openUri(it) },
            )
        }
    }
    // Offer the whole library unless it is already open by kind.
    if (!gallery.all || !model.byKind) {
        // No link when the total is unknown or zero.
        model.everyExample?.takeIf { it > 0 }?.let { total ->
            ManageLink(AddCapWords.all(total)) { scope.launch { model.search("", all = true, kinds = true) } }
        }
    }
}

// The gallery page: a template conversation that ends in a made cap, with the
// service page taking over while one is open.
@Composable
fun CapGalleryPage(
    api: ChiefApi,
    start: String,
    scope: CoroutineScope,
    done: () -> Unit,
) {
    val colors = Chief.colors
    val model = remember(api) { CapGalleryModel(api, scope) }
    // The service page has its own scaffold, so the picker yields to it while it
    // is open and is back, fresh from a re-read, when it closes.
    val ctx = LocalContext.current
    val keys = remember(api) { KeysModel(api, scope = scope) }
    val write = remember(keys, ctx) { KeysBrowser(ctx, keys) }
    val tips = rememberManageTips(api)
    LaunchedEffect(model) { model.open(start) }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // Cleared before the re-read is launched, so a second resume with nothing new pending does
        // not read again.
        if (keys.awaitingReturn != null) {
            keys.awaitingReturn = null
            scope.launch { model.reread() }
        }
    }
    val door = keys.service
    var cameBack by remember { mutableStateOf(false) }
    // Keyed on whether a service page is open, not on which one, so switching between services
    // does not restart this. The cameBack flag makes the first composition, with no page open,
    // skip the re-read. Only a real open-then-close triggers one.
    LaunchedEffect(door == null) {
        if (door != null) cameBack = true
        else if (cameBack) {
            // The service page closed: re-read so a key just added counts.
            cameBack = false
            model.reread()
        }
    }
    // While a service page is open this returns early, so the picker, its heading and the
    // BackHandler below are never composed.
    if (door != null) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colors.bg)
                .statusBarsPadding(),
        ) {
            // Falls back to a generic name when no conversation has a title yet.
            ServicePage(keys, door, write, scope, model.conversation?.title ?: "the template")
        }
        return
    }
    // A run holds the page: system back does nothing while the builder is at work.
    BackHandler { if (!model.working) done() }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.bg)
            .statusBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(
                start = Tokens.Space.s4,
                top = Tokens.Space.s2,
                end = Tokens.Space.s4,
                bottom = Tokens.Space.s6,
            ),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s4),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ChiefText(
                "Add a cap",
                style = ChiefType.heading.at(20f),
                color = colors.text,
                modifier = Modifier.weight(1f).semantics { heading() },
            )
            ChiefButton(
                onClick = done,
                kind = ButtonKind.QUIET,
                enabled = true,
            ) {
                ChiefText("Back", style = ChiefType.uiStrong, color = colors.text)
            }
        }
        model.notice?.let { CapsNote(NoteTone.WARNING, it) }
        when (val phase = model.phase) {
            is CapGalleryModel.Phase.Browsing -> {
                // Nothing is in progress here, so the page closes (unless the first open has begun since).
                LaunchedEffect(Unit) { if (model.phase is CapGalleryModel.Phase.Browsing) done() }
            }
            is CapGalleryModel.Phase.Conversing -> TemplateConversationView(
                model = model,
                templateId = phase.templateId,
                openService = { key -> scope.launch { keys.openService(key) } },
                openPage = { url -> write.open(url, "it") },
                visit = { url -> write.visit(url) },
            )
            is CapGalleryModel.Phase.Made -> {
                // A cap was made: offer the caps tip for it.
                LaunchedEffect(phase) { tips.offer(Place.CAPS, ManageWords.capPhrase(phase.title)) }
                CapsNote(NoteTone.SUCCESS, phase.words)
                ChiefButton(
                    onClick = done,
                    kind = ButtonKind.PRIMARY,
                    enabled = true,
                ) {
                    ChiefText("Done", style = ChiefType.uiStrong, color = colors.text)
                }
            }
        }
    }
}

// One row of the shelf: the idea, a line about it, and the word that says where it
// stands. A tap uses it.
@Composable
fun ExampleRow(
    card: GalleryCard,
    working: Boolean,
    use: () -> Unit,
    preview: (String) -> Unit,
) {
    // A finger held on a card opens a small menu with the one other thing to do: look.
    val feedback = LocalHapticFeedback.current
    var soon by remember { mutableStateOf(false) }
    val url = card.previewUrl
    // The word on the right: "Use" when ready, otherwise the first thing it needs.
    val act = exampleAct(card)
    // The spoken description joins title, about line and action, so screen readers hear the same
    // status word that is shown.
    ManageRow(
        title = card.title,
        subtitle = exampleAbout(card),
        trailing = {
            ChiefText(
                act,
                style = ChiefType.small,
                color = if (card.ready) Chief.colors.accentText else Chief.colors.textMuted,
                maxLines = 1,
            )
        },
        titleStyle = ChiefType.uiStrong,
        described = "${card.title}. ${exampleAbout(card)}. $act",
        lineLines = 1,
        // Held: only cards with a preview open the menu.
        longPress = url?.let {
            {
                feedback.performHapticFeedback(HapticFeedbackType.LongPress)
                soon = true
            }
        },
        // A tap uses the card, except while the model is working.
        onClick = if (working) null else use,
    )
    // soon is only ever set through onHold, which exists only when there is a preview URL. The URL
    // check also lets preview(url) take a non-null value.
    if (soon && url != null) {
        RowMenuSheet(
            card.title,
            null,
            listOf(
                MenuAction("Preview", perform = { preview(url) }),
            ),
            { soon = false },
        )
    }
}

// One shelf folder: a band of rows under its caption. A group with no cards shows nothing.
@Composable
fun ExampleGroup(
    title: String,
    cards: List<GalleryCard>,
    working: Boolean,
    use: (String) -> Unit,
    more: Int? = null,
    show: () -> Unit = {},
    preview: (String) -> Unit,
) {
    // Every group needs a caption. In the grouped view, this is the category name itself.
    pre(title.isNotEmpty()) { "a group is labelled" }
    if (cards.isEmpty()) return
    // When more are held back than shown, the last row names how many and shows them.
    val showMore: (@Composable () -> Unit)? =
        if (more != null && more > 0) { { MoreRow(more, show) } } else null
    ManageSection(title) {
        ManageList(cards, { it.id }, showMore) { card ->
            ExampleRow(
                card = card,
                working = working,
                use = { use(card.id) },
                preview = preview,
            )
        }
    }
}

// The closing row of a group: how many are held back, and a tap to show them.
@Composable
fun MoreRow(count: Int, show: () -> Unit) {
    pre(count > 0) { "something held back" }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = Tokens.Size.target)
            .clickable(role = Role.Button, onClick = show)
            .padding(horizontal = Tokens.Space.s4),
        contentAlignment = Alignment.CenterStart,
    ) {
        ChiefText(
            "$count more \u00b7 Show",
            style = ChiefType.small,
            color = Chief.colors.textSecondary,
            maxLines = 1,
        )
    }
}

// A short line about a card: its keys when ready, its needs otherwise, then its
// pitch, then a plain word on where it stands.
fun exampleLine(card: GalleryCard): String {
    // Example: a ready card with keys [mail, calendar] gives "Your mail and calendar". A card that
    // is not ready, with needs [x, y], gives "x · y". With neither, a pitch "Sends a note." gives
    // "Sends a note", and with no pitch a fixed status phrase is used.
    val line = (
        if (card.ready) card.keys.takeIf { it.isNotEmpty() }?.let { "Your " + it.joinToString(" and ") }
        else card.needs.takeIf { it.isNotEmpty() }?.joinToString(" \u00b7 ")
        )
        ?: card.pitch?.trim()?.removeSuffix(".")?.takeIf { it.isNotEmpty() }
        ?: if (card.ready) "Ready with your connections" else "Needs a connection"
    // The check fails if the chosen line ends up empty.
    check(ContractKind.POSTCONDITION, line.isNotEmpty()) { "a line with words" }
    return line
}

/**
 * Only the first need is looked at. If it is blank, the fixed phrase is used and later needs are
 * not tried.
 */
fun exampleAct(card: GalleryCard): String =
    if (card.ready) "Use"
    else card.needs.firstOrNull()?.takeIf { !it.isBlank() } ?: "Needs a connection"

// The pitch without its closing period, or the card's line when it has none.
fun exampleAbout(card: GalleryCard): String =
    card.pitch?.trim()?.removeSuffix(".")?.takeIf { it.isNotEmpty() } ?: exampleLine(card)
