/*
 * Draws one key's detail screen: a pull-to-refresh scroll of its header, activity, trouble note,
 * test row, folders, grants, feeds, recent uses, templates, ask and settings sections, and its
 * reconnect and remove actions. Most sections read fixed fields of the KeyRow, while recent uses,
 * feeds and templates read KeyDetailModel sections that may be loading, failed or loaded. Pulling
 * down raises a shared refresh flag and launches loadKeyDetail with that same state object.
 * Removal goes through UndoHolds: the Remove button places a hold tagged with this key's handle
 * and stays disabled while that tag is held. The hold's action then calls removeKey, passing
 * whether the second choice, erasing what was read, was taken.
 */
package ai.selrira.chief.places.keys

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.GalleryCard
import ai.selrira.chief.client.places.KeyCapability
import ai.selrira.chief.client.places.KeyOffer
import ai.selrira.chief.client.places.MadeWith
import ai.selrira.chief.places.agents.SyncedFoldersSection
import ai.selrira.chief.places.agents.SyncedFoldersWords
import ai.selrira.chief.client.places.KeyUse
import ai.selrira.chief.client.places.UseEvent
import ai.selrira.chief.guard.BackHandler
import ai.selrira.chief.guard.PullToRefreshBox
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.shell.LocalOpenPlace
import ai.selrira.chief.shell.Place
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Glyph
import ai.selrira.chief.theme.ManageList
import ai.selrira.chief.theme.ManageSectionLabel
import ai.selrira.chief.theme.PillTone
import ai.selrira.chief.theme.StatePill
import ai.selrira.chief.theme.Tokens
import ai.selrira.chief.theme.UndoHolds
import ai.selrira.chief.theme.UndoSecond
import ai.selrira.chief.theme.UndoSnackbar
import ai.selrira.chief.theme.ManageChevron
import ai.selrira.chief.theme.ManageRow
import ai.selrira.chief.theme.Tokens.Space
import ai.selrira.chief.theme.chiefCard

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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A key's page: its identity, what can be done with it, its recent uses, what it allows and
 * what it feeds. Pulling down reloads it; a removal waits in [UndoHolds] and can be undone.
 */

// ── Detail ───────────────────────────────────────────────────────────────────────────────────────

@Composable
internal fun KeyDetailPage(
    model: KeysModel,
    detail: KeyDetailModel,
    browser: KeysBrowser,
    acts: CoroutineScope,
    makeFrom: (String) -> Unit,
) {
    val row = detail.row
    // The state is computed against rightNow() on each composition, so Header and trouble see the
    // same moment.
    val state = row.state(rightNow())
    val colors = Chief.colors
    val scope = rememberCoroutineScope()
    // Keyed on acts and the handle, so another key gets fresh holds. It is built on acts, the same
    // scope that the test, reconnect and removal launches use, not on the page's own scope.
    val holds = remember(acts, row.handle) { UndoHolds(acts) }

    // One tag per key handle. The hold is placed under this tag, and holds.hides checks the same
    // string, which is how the Remove button learns that this key's removal is waiting.
    val disconnect = "disconnect:${row.handle}"
    // The MutableState object itself is kept, not just its value, so loadKeyDetail gets the flag
    // and is able to clear it when the reload ends.
    val refreshState = remember { mutableStateOf(false) }
    var refreshing by refreshState

    // Remembered on scope and detail, so the pull gesture gets a stable lambda. The flag is raised
    // before the launch so the indicator appears at once.
    val retry: () -> Unit = remember(scope, detail) {
        {
            refreshing = true
            scope.launch { loadKeyDetail(detail, refreshState) }
        }
    }

    // System back does the same as the on-screen back button: it closes the detail through the
    // model.
    BackHandler { model.close() }

    // The outer Box lets UndoSnackbar be aligned over the bottom of the scroll rather than sit
    // inside it.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        PullToRefreshBox(refreshing, retry, Modifier.fillMaxSize()) {
        // Sections are spaced S7 apart. The first group below uses the tighter S4 spacing because
        // it reads as one identity block.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colors.bg)
                .verticalScroll(rememberScrollState())
                .padding(start = Space.S4, top = Space.S2, end = Space.S4, bottom = Space.S6),
            verticalArrangement = Arrangement.spacedBy(Space.S7),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(Space.S4)) {
                ChiefButton({ model.close() }, ButtonKind.QUIET, true,
                    modifier = Modifier.semantics { contentDescription = "Back to Connections" }) {
                    // The chevron is rotated 180 degrees so it points back.
                    ChiefIconView(ChiefIcon.CHEVRON, colors.textSecondary, 16.dp, modifier = Modifier.rotate(180f))
                }
                Header(row = row, state = state)
                // Anything opened from the activity strip goes through the browser, along with the
                // key's title.
                KeysActivity(model, open = { browser.open(it, row.title) })
                // trouble yields null when nothing needs attention, so no note is drawn. A fix
                // target it attaches reaches launchFixWithAssistant through onFix.
                trouble(row, state)?.let { KeyNoteView(it, null, null, onFix = { model.launchFixWithAssistant(it) }) }

                // Only testable keys get this row. When checked has no text for now, the button
                // stands alone.
                if (row.testable) Row(horizontalArrangement = Arrangement.spacedBy(Space.S3),
                    verticalAlignment = Alignment.CenterVertically) {
                    row.checked(rightNow())?.let {
                        ChiefText(it, type = ChiefType.small, color = colors.textSecondary,
                            modifier = Modifier.weight(1f))
                    }
                    // The test runs on acts and is disabled while the model is working on
                    // anything, which keeps it from overlapping another action.
                    ChiefButton({ acts.launch { testAndOpenKey(model, row, browser) } }, ButtonKind.SECONDARY, true,
                        enabled = model.working == null)
                    { ChiefText("Test and fix") }
                }
            }
            KeyFoldersSection(model, row, acts)
            // Synced folders appear only for a local key that has both a device id and a source,
            // and only when that source is one of SyncedFoldersWords.KINDS.
            row.local?.let { local ->
                local.deviceId?.let { id -> local.source?.let { source ->
                    if (source in SyncedFoldersWords.KINDS) SyncedFoldersSection(deviceId = id, kind = source, api = detail.api)
                } }
            }
            Allows(row)
            Feeds(row, detail)
            Recent(row, detail)
            // The section is skipped when madeWith or its value is null, or when it has neither
            // cards nor offers.
            detail.madeWith?.value?.takeUnless { it.cards.isEmpty() && it.offers.isEmpty() }
                ?.let { MadeWithSection(it, makeFrom = makeFrom, open = { browser.visit(it) }) }
            KeyAskSection(detail, scope)
            // Settings need a record to edit, so a removable key without one shows no settings.
            if (row.removable && row.record != null) KeySettingsSection(model, detail, acts)

            // held comes from holds.hides(disconnect), so the Remove button is disabled while this
            // key's removal waits. The message beneath is rebuilt from the loaded uses on each
            // composition.
            Actions(row, model, browser, acts, holds.hides(disconnect), removalMessage(row, detail)) {
                // The verb matches removeWord: a local key is removed, and any other kind is
                // disconnected.
                val verb = if (row.kind == KeyKind.LOCAL) "Removing" else "Disconnecting"
                // Only these kinds offer erasing what was read along with the removal.
                val second = if (row.kind == KeyKind.GOOGLE || row.kind == KeyKind.EVERNOTE
                    || row.kind == KeyKind.LOCAL) UndoSecond(
                    "Erase what it read too", "Removing ${row.title} and what it read",
                ) else null
                // The removal runs as the hold's action rather than being called here, so the
                // brief and the optional second choice are offered before anything is removed.
                holds.hold("$verb ${row.title}", listOf(disconnect), second) { erase -> removeKey(model, row, erase) }
            }
        }
        }
        // The action's outcome rides over the footer rather than scrolling away mid-read.
        UndoSnackbar(holds, Modifier.align(Alignment.BottomCenter))
    }
}

/** The identity block: the mark, then its name, account and state. */
@Composable
private fun Header(row: KeyRow, state: KeyState?) {
    val colors = Chief.colors
    Row(
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s4),
        verticalAlignment = Alignment.Top,
    ) {
        // The mark is drawn at 56dp, larger than the 36dp glyphs in the feed rows.
        KeyGlyph(row.mark, size = 56.dp)
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s1),
        ) {
            ChiefText(
                row.title,
                ChiefType.title,
                colors.text,
                Modifier.semantics { heading() },
            )
            ChiefText(
                listOfNotNull(row.account, "agents call it ${row.handle}").joinToString(" · "),
                ChiefType.small,
                colors.textSecondary,
            )
            // A null state draws no pill at all.
            state?.let {
                Box(Modifier.padding(top = Tokens.Space.s1)) { StatePill(it.words, it.tone) }
            }
        }
    }
}

/**
 * What needs attention, if anything: the row's own problem first, otherwise what its state says.
 * A problem on a hosted connection the assistant can look into carries the key to fix.
 */
private fun trouble(row: KeyRow, state: KeyState?): KeyNotice? {
    // With no state, or a state that doesn't need attention, nothing is shown even if row.problem
    // is set.
    if (state == null || !state.needsAttention) return null
    // A local key only ever shows its own problem, always as BAD, with no fix and no fallback to
    // the state's wording. When it has no problem text, no note appears.
    if (row.kind == KeyKind.LOCAL) {
        return row.problem?.let { KeyNotice(it, KeyNotice.Tone.BAD) }
    }
    // The assistant fix is offered when the reconnect route is the assistant, or for connector and
    // MCP kinds, whatever their reconnect route.
    val fix = if (row.reconnect == KeyReconnect.Assistant ||
        row.kind == KeyKind.CONNECTOR || row.kind == KeyKind.MCP
    ) {
        FixKeyTarget(row.keyId, row.title)
    } else {
        null
    }
    // When the row has problem text, it wins. Its tone is BAD only when the state's pill tone is
    // BAD, and WARN otherwise.
    row.problem?.let {
        return KeyNotice(
            it,
            if (state.tone == PillTone.BAD) KeyNotice.Tone.BAD else KeyNotice.Tone.WARN,
            fix = fix,
        )
    }
    // These fallback notes never carry the fix target, even when one was built above. Expired is
    // matched by equality, Expiring by type, and any other state that needs attention gets the
    // generic WARN text.
    return when {
        state == KeyState.Expired -> KeyNotice(
            "Its sign-in has run out, so nothing can use it. Reconnect to use it again.",
            KeyNotice.Tone.BAD,
        )
        state is KeyState.Expiring -> KeyNotice(
            "${state.whenWords}. Reconnect before then to keep using it.",
            KeyNotice.Tone.WARN,
        )
        else -> KeyNotice("It stopped working. Reconnect to use it again.", KeyNotice.Tone.WARN)
    }
}

/**
 * Reconnect · Remove, with what removal takes along written beneath them. Both wait while the
 * keys model is busy, and removal also while a removal is already waiting to be undone.
 */
@Composable
private fun Actions(
    row: KeyRow,
    model: KeysModel,
    browser: KeysBrowser,
    scope: CoroutineScope,
    held: Boolean,
    consequences: String,
    onRemove: () -> Unit,
) {
    // With no way to reconnect and no way to remove, the whole block, including the consequences
    // line, is left out.
    if (row.reconnect == null && !row.removable) return
    // Both buttons share this: they are disabled while the model reports any work in progress.
    val idle = model.working == null

    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3)) {
        Row(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3), verticalAlignment = Alignment.Top) {
            if (row.reconnect != null) {
                ChiefButton(
                    onClick = { scope.launch { reconnectAndOpen(model, row, browser) } },
                    kind = ButtonKind.SECONDARY,
                    enabled = idle,
                ) {
                    // An assistant reconnect is worded as a fix, and any other reconnect route as
                    // a plain reconnect.
                    ButtonText(
                        if (row.reconnect == KeyReconnect.Assistant) "Fix it with the assistant" else "Reconnect",
                    )
                }
            }
            if (row.removable) {
                // onRemove only places the hold. Disabling on held keeps a second hold for the
                // same key from being placed while one is pending.
                ChiefButton(
                    onClick = onRemove,
                    kind = ButtonKind.DANGER,
                    enabled = idle && !held,
                ) { ButtonText(removeWord(row)) }
            }
        }
        // The consequences text stays visible even when only Reconnect is offered.
        ChiefText(consequences, ChiefType.small, Chief.colors.textMuted)
    }
}

// ── Recent uses ──────────────────────────────────────────────────────────────────────────────────

@Composable
private fun Recent(row: KeyRow, model: KeyDetailModel) {
    val colors = Chief.colors
    val openPlace = LocalOpenPlace.current

    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3)) {
        ManageSectionLabel(
            "Recent uses",
            actions = {
                ChiefButton(
                    onClick = { openPlace(Place.ACTIVITY) },
                    kind = ButtonKind.QUIET,
                    compact = true,
                ) { ButtonText("See all activity") }
            },
        )

        // Each of the three section states draws its own view. A failure shows the error's message
        // as a WARN note with no fix.
        when (val recent = model.recent) {
            is KeySection.Loading -> KeyWorkingView("Reading its recent uses…")
            is KeySection.Failed -> KeyNoteView(KeyNotice(recent.error.message, KeyNotice.Tone.WARN), null, null)
            is KeySection.Loaded -> if (recent.loaded.isEmpty()) {
                ChiefText(
                    "Nothing yet. When a cap or an agent uses this connection, it shows here and in Activity.",
                    ChiefType.small,
                    colors.textSecondary,
                )
            } else {
                // Every row opens Activity in general, not the particular event.
                ManageList(recent.loaded) { UseRow(it, row) { openPlace(Place.ACTIVITY) } }
            }
        }
    }
}

/** One use of the key: what happened and who did it, its outcome and when. Tapping it opens Activity. */
@Composable
private fun UseRow(event: UseEvent, row: KeyRow, onOpen: () -> Unit) {
    val colors = Chief.colors
    // KeyWords turns the event's outcome into both the pill's words and its tone.
    val (outcome, tone) = KeyWords.outcome(event.outcome)
    // Rows are at least 64dp tall. The click label tells assistive technology where a tap leads.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 64.dp)
            .clickable(onClickLabel = "Opens Activity", role = Role.Button, onClick = { onOpen() })
            .padding(horizontal = Tokens.Space.s4, vertical = Tokens.Space.s3),
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            ChiefText(KeyWords.happened(event, row), ChiefType.ui, colors.text)
            // Who acted is optional and kept to two lines.
            KeyWords.who(event)?.let { ChiefText(it, ChiefType.small, colors.textSecondary, maxLines = 2) }
        }
        Column(
            horizontalAlignment = Alignment.End,
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s1),
        ) {
            StatePill(outcome, tone)
            // The time is worded relative to rightNow(), so it is as fresh as the last
            // recomposition.
            ChiefText(KeyWords.past(event.at, rightNow()), ChiefType.mono, colors.textMuted)
        }
    }
}

// ── What it allows ───────────────────────────────────────────────────────────────────────────────

/**
 * Capabilities as grants, split into what looks things up and what changes things. Each group
 * shows its first six until the person asks for all of them.
 */
@Composable
private fun Allows(row: KeyRow) {
    val colors = Chief.colors
    val capabilities = row.summary.capabilities
    // One flag serves both groups, so a single toggle expands or collapses them together.
    var showingAll by remember { mutableStateOf(false) }

    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3)) {
        ManageSectionLabel("What it allows", count = capabilities.takeIf { it.isNotEmpty() }?.size)

        // With no capabilities there is no card and no cap explanation. A local key explains that
        // it works through memory, and other kinds say the list comes once the key answers.
        if (capabilities.isEmpty()) {
            ChiefText(
                if (row.kind == KeyKind.LOCAL) {
                    "Nothing to call: Chief's daemon on ${row.machine ?: "that machine"} reads it into your memory, and agents find what it holds there."
                } else {
                    "Nothing yet. Chief lists what it can do once it answers."
                },
                ChiefType.small,
                colors.textSecondary,
            )
        } else {
            // This must match the cutoff in Abilities, or the toggle would appear when no list is
            // cut, or be missing when one is.
            val cutoff = 6
            // Together, the two filters split every capability into exactly one group by its
            // changes flag.
            val looking = capabilities.filterNot { it.changes }
            val changing = capabilities.filter { it.changes }
            Column(
                Modifier.fillMaxWidth().chiefCard(colors).padding(Tokens.Space.s5),
                verticalArrangement = Arrangement.spacedBy(Tokens.Space.s5),
            ) {
                Abilities(section = "Looks things up", capabilities = looking, showingAll = showingAll)
                Abilities(section = "Changes things", capabilities = changing, showingAll = showingAll)

                // The toggle shows when either group is cut. For example, 8 lookups and 3 changes
                // give "Show all 11", since the count is the full total.
                if (looking.size > cutoff || changing.size > cutoff) {
                    ChiefButton(
                        onClick = { showingAll = !showingAll },
                        kind = ButtonKind.QUIET,
                        compact = true,
                    ) { ButtonText(if (showingAll) "Show fewer" else "Show all ${capabilities.size}") }
                }
            }

            ChiefText(
                "Agents use these only through caps you make, which allow just what each cap needs. Each says what it does: reads, changes something, sends to someone, deletes, gives access, spends, shares your details or agrees for you. A cap asks you first only where you said it should.",
                ChiefType.small,
                colors.textMuted,
            )

            // The signing note appears only when the record carries one.
            row.record?.signing?.let { ChiefText(it, ChiefType.small, colors.textMuted) }
        }
    }
}

@Composable
private fun Abilities(section: String, capabilities: List<KeyCapability>, showingAll: Boolean) {
    // An empty group draws nothing, not even its heading. A key with only lookups therefore shows
    // a single group.
    if (capabilities.isEmpty()) return
    val colors = Chief.colors
    val cutoff = 6
    // Collapsed, each group shows at most its first 6 in the list's order.
    val shown = if (showingAll) capabilities else capabilities.take(cutoff)
    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3)) {
        Row(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2), verticalAlignment = Alignment.CenterVertically) {
            ChiefText(section, ChiefType.uiStrong, colors.text)
            // The heading counts the whole group, even while it is cut.
            ChiefText(capabilities.size.toString(), ChiefType.mono, colors.textMuted)
        }
        for (capability in shown) {
            Row(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3), verticalAlignment = Alignment.Top) {
                ChiefIconView(
                    abilityIcon(capability),
                    tint = colors.textSecondary,
                    size = Tokens.Size.iconSmall,
                    modifier = Modifier.padding(top = 2.dp),
                )
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    ChiefText(KeyWords.ability(capability), ChiefType.ui, colors.text)
                    capability.does?.let { ChiefText(it, ChiefType.small, colors.textMuted) }
                    KeyWords.about(capability)?.let {
                        ChiefText(it, ChiefType.small, colors.textSecondary)
                    }
                }
            }
        }
        // For example, 9 capabilities with 6 shown add "and 3 more". Once expanded, shown equals
        // the whole list, so the line disappears.
        if (shown.size < capabilities.size) {
            ChiefText("and ${capabilities.size - shown.size} more", ChiefType.small, colors.textMuted)
        }
    }
}

/**
 * The palette's icon for a capability's namespace; an unknown namespace gets one by whether the
 * capability changes things.
 */
internal fun abilityIcon(capability: KeyCapability): ChiefIcon = when (capability.namespace) {
    "mail", "gmail" -> ChiefIcon.MAIL
    "calendar" -> ChiefIcon.CALENDAR
    "drive", "docs", "sheets", "files", "excel", "evernote" -> ChiefIcon.DOC
    "telegram", "conversation" -> ChiefIcon.MESSAGE
    "memory" -> ChiefIcon.MEMORY
    else -> if (capability.changes) ChiefIcon.SEND else ChiefIcon.SEARCH
}

// ── What it feeds ────────────────────────────────────────────────────────────────────────────────

/**
 * Memory and what uses the key, as the manager's rows. The memory line, when there is one,
 * rides first and stays while the uses load or fail.
 */
@Composable
private fun Feeds(row: KeyRow, model: KeyDetailModel) {
    val colors = Chief.colors
    // The memory line comes from the row alone, so it is known before the uses section loads.
    val memory = memoryLine(row)

    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3)) {
        ManageSectionLabel("What it feeds")

        // While loading or failed, the memory line is drawn alone above the spinner or the note,
        // so it doesn't wait on the uses.
        when (val uses = model.uses) {
            is KeySection.Loading -> {
                if (memory != null) FeedList(memory, emptyList())
                KeyWorkingView("Reading what uses it…")
            }
            is KeySection.Failed -> {
                if (memory != null) FeedList(memory, emptyList())
                // A refusal here is about the member's role rather than a failure.
                val unauthorized = uses.error.code == ChiefError.Code.NOT_ALLOWED
                KeyNoteView(
                    KeyNotice(
                        if (unauthorized) "Only an admin of this org sees which caps use a connection."
                        else uses.error.message,
                        tone = if (unauthorized) KeyNotice.Tone.INFO else KeyNotice.Tone.WARN,
                    ),
                    null,
                    null,
                )
            }
            is KeySection.Loaded -> if (memory == null && uses.loaded.isEmpty()) {
                // The empty-state hint appears only when there is neither a memory line nor any
                // use.
                ChiefText(
                    "Nothing uses it yet. Make a cap from it in Caps, or grant it to one of your agents.",
                    ChiefType.small,
                    colors.textSecondary,
                )
            } else {
                // memory may be null here. FeedList then lists the uses alone.
                FeedList(memory, uses.loaded)
            }
        }
    }
}

/** What the key puts into memory, in words, or null where it puts nothing there or that isn't known. */
private fun memoryLine(row: KeyRow): String? = when (row.kind) {
    KeyKind.LOCAL ->
        "Chief's daemon on ${row.machine ?: "that machine"} reads it into your memory. Its secret never leaves that machine."
    KeyKind.MEMORY -> "This is your memory. A cap on it hands out passages it allows, never the whole."
    KeyKind.CONVERSATIONS -> "These are your conversations. A cap on one lets someone's agent read and post there."
    // Null when there is no record or no remembering list. An empty list says reading is off, and
    // otherwise names are mapped. For example, ["mail", "docs", "tasks"] goes to KeyWords.list as
    // ["mail", "documents", "tasks"].
    KeyKind.GOOGLE, KeyKind.EVERNOTE -> row.record?.remembering?.let { remembering ->
        if (remembering.isEmpty()) {
            "Not read into memory. Turn reading on in its settings below."
        } else {
            // Collections named the way a person says them; unknown ones keep their own name.
            val names = mapOf(
                "mail" to "mail",
                "calendar" to "calendar",
                "docs" to "documents",
                "notes" to "notes",
            )
            "Reads your ${KeyWords.list(remembering.map { names[it] ?: it })} into your memory."
        }
    }
    else -> null
}

/** One row in the feed list: the memory line, or one use of the key. */
private sealed interface FeedItem {
    /**
     * Wraps the memory sentence so it can share one list with the uses.
     */
    data class Memory(val words: String) : FeedItem
    data class Use(val use: KeyUse) : FeedItem
}

@Composable
private fun FeedList(memory: String?, uses: List<KeyUse>) {
    val colors = Chief.colors
    // The memory item, if any, always comes first, followed by the uses in the order given.
    val items = listOfNotNull(memory?.let { FeedItem.Memory(it) }).plus(uses.map { FeedItem.Use(it) })
    ManageList(items) { item ->
        Row(
            Modifier.fillMaxWidth().heightIn(min = 64.dp)
                .padding(horizontal = Tokens.Space.s4, vertical = Tokens.Space.s3),
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            when (item) {
                is FeedItem.Memory -> {
                    Glyph(ChiefIcon.MEMORY, size = 36.dp)
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        ChiefText("Memory", ChiefType.subheading.at(15.5f), colors.text)
                        ChiefText(item.words, ChiefType.small, colors.textSecondary)
                    }
                }
                is FeedItem.Use -> {
                    // Only caps get the accented glyph. Agents and every other kind are drawn
                    // plain.
                    Glyph(useIcon(item.use), accent = item.use.kind == "cap", size = 36.dp)
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        ChiefText(item.use.words, ChiefType.subheading.at(15.5f), colors.text, maxLines = 2)
                        ChiefText(useWhat(item.use), ChiefType.small, colors.textSecondary)
                    }
                }
            }
        }
    }
}

/**
 * Any kind other than "cap" or "agent" falls to the document icon, matching useWhat's proxy
 * wording.
 */
private fun useIcon(use: KeyUse): ChiefIcon = when (use.kind) {
    "cap" -> ChiefIcon.CAP
    "agent" -> ChiefIcon.AGENT
    else -> ChiefIcon.DOC
}

/**
 * The same split as useIcon: anything that isn't a cap or an agent is described as a proxy.
 */
private fun useWhat(use: KeyUse): String = when (use.kind) {
    "cap" -> "A cap that uses it"
    "agent" -> "An agent granted it"
    else -> "A proxy built on it"
}

// ── Removal words ────────────────────────────────────────────────────────────────────────────────

/** What removal is called: a local connector is removed, any other connection is disconnected. */
private fun removeWord(row: KeyRow): String =
    if (row.kind == KeyKind.LOCAL) "Remove" else "Disconnect"

/**
 * What goes with it, named from the caps and others that use the connection. While the uses
 * aren't known, the line stays generic rather than inventing a count.
 */
private fun removalMessage(row: KeyRow, model: KeyDetailModel): String {
    // When the uses section has no value, this generic line is used instead of counting anything.
    // Only non-local keys mention the forgotten sign-in.
    val uses = model.uses.value
        ?: return if (row.kind == KeyKind.LOCAL) "Any caps that use it are revoked. This can't be undone."
        else "Any caps that use it are revoked, and Chief forgets its sign-in. This can't be undone."

    val caps = uses.filter { it.kind == "cap" }.map { it.words }
    // Everything that isn't a cap, proxies included, is treated as something that loses the key.
    val agents = uses.filter { it.kind != "cap" }.map { it.words }
    // For example, caps ["Inbox digest"] and agents ["Helper"] on a hosted key give "The cap Inbox
    // digest is revoked. Helper loses it. Chief forgets its sign-in. This can't be undone."
    val consequences = buildList {
        if (caps.isNotEmpty()) add(
            "${if (caps.size == 1) "The cap" else "The caps"} ${KeyWords.list(caps)} ${if (caps.size == 1) "is" else "are"} revoked.",
        )
        if (agents.isNotEmpty()) add("${KeyWords.list(agents)} ${if (agents.size == 1) "loses" else "lose"} it.")
        // This check runs before the closing sentence is added, so "Nothing uses it." appears only
        // when there are no caps and no other uses.
        if (isEmpty()) add("Nothing uses it.")
        add(
            if (row.kind == KeyKind.LOCAL) "This can't be undone."
            else "Chief forgets its sign-in. This can't be undone.",
        )
    }
    // The sentences are joined with single spaces into one paragraph.
    return consequences.joinToString(" ")
}

/** What can be made with the key: templates that open the cap gallery, and offers that open on the web. */
@Composable
internal fun MadeWithSection(made: MadeWith, makeFrom: (String) -> Unit, open: (String) -> Unit) {
    // Only elements of the expected types are kept, so anything else in either list is dropped
    // before drawing.
    val cards = made.cards.filterIsInstance<GalleryCard>()
    val offers = made.offers.filterIsInstance<KeyOffer>()
    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3)) {
        ManageSectionLabel("Make something with it")
        // Cards are keyed by id, and a tap hands that id to makeFrom.
        if (cards.isNotEmpty()) ManageList(cards, { it.id }) { card ->
            ManageRow(card.title, card.pitch, trailing = { ManageChevron() }, onClick = { makeFrom(card.id) })
        }
        // Offers are keyed by their card's id, and a tap passes openUrl to open, which the page
        // wires to browser.visit.
        if (offers.isNotEmpty()) ManageList(offers, { it.card.id }) { offer ->
            ManageRow(offer.card.title, offer.card.pitch, trailing = { ManageChevron() }, onClick = { open(offer.openUrl) })
        }
    }
}
