/*
 * Draws the Connections screens: a list page of everything Chief reads from, a page for one
 * computer, and the row views both pages share. ConnectionsListPage puts the list column inside a
 * page that has an Add action, and offers a tip when a freshly connected key shows up in the
 * model's rows. ComputerPage finds one computer in the model's current sections and lists its
 * rows. Rows that a removal hold is hiding are left out. Every row action comes from
 * connectionActs, which launches each model operation on the given coroutine scope. Removals go
 * through UndoHolds, keyed by removalRef.
 */
package ai.selrira.chief.places.keys

import ai.selrira.chief.client.places.ComputerFacts
import ai.selrira.chief.client.places.ConnectionFix
import ai.selrira.chief.client.places.ConnectionStatus
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.BackHandler
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.manage.ManageTips
import ai.selrira.chief.places.manage.ManageTouch
import ai.selrira.chief.places.manage.ManageWords
import ai.selrira.chief.places.manage.StatusWord
import ai.selrira.chief.shell.LocalAskChief
import ai.selrira.chief.shell.LocalOpenPlace
import ai.selrira.chief.shell.Place
import ai.selrira.chief.shell.PlaceAction
import ai.selrira.chief.shell.PlacePage
import ai.selrira.chief.shell.RowOrgMark
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ManageChevron
import ai.selrira.chief.theme.ManageColumn
import ai.selrira.chief.theme.ManageList
import ai.selrira.chief.theme.ManageMore
import ai.selrira.chief.theme.ManageRow
import ai.selrira.chief.theme.ManageSection
import ai.selrira.chief.theme.MenuAction
import ai.selrira.chief.theme.Tokens.Space
import ai.selrira.chief.theme.UndoHolds
import androidx.compose.foundation.background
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** A quiet text link beside the state words: the fix for a broken connection. */
@Composable
private fun FixLink(fix: ConnectionFix, onClick: () -> Unit) {
    // The minimum height of ManageTouch keeps a full touch target even though the visible text is
    // one small line.
    Box(
        Modifier
            .heightIn(min = ManageTouch)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.CenterStart,
    ) { ChiefText(fix.shown, ChiefType.small, Chief.colors.accentText, maxLines = 1) }
}

/** One computer from the list. Everything about it lives on [ComputerPage]. */
@Composable
internal fun ComputerRowView(facts: ComputerFacts, onOpen: () -> Unit) {
    val askChief = LocalAskChief.current
    // The spoken description joins only the parts that are present. With a blank line and a null
    // use, it reads as just the name and the status words.
    ManageRow(
        title = facts.name,
        subtitle = facts.line.ifBlank { null },
        leading = { ChiefIconView(ChiefIcon.COMPUTER, Chief.colors.accent, 18.dp) },
        trailing = {
            ManageMore(
                listOf(
                    MenuAction("Open", perform = onOpen),
                    MenuAction(ManageWords.askAbout(facts.name), perform = { askChief(ManageWords.aboutConnection(facts.name)) }),
                ),
                moreLabel = "More for ${facts.name}",
            )
        },
        titleStyle = ChiefType.uiStrong,
        described = listOfNotNull(
            facts.name, facts.line.ifBlank { null }, facts.status.words, facts.use,
        ).joinToString(", "),
        lines = { StatusLine(facts.status, facts.use) },
        titleLines = 1,
        onClick = onOpen,
    )
}

/** One account or model from the list, with its key as the glyph and any fix inline. */
@Composable
internal fun ConnectionRowView(row: KeyRow, acts: ConnectionActs) {
    // Facts are worked out again on each composition from the row and the current time, so status
    // and fix can change without the row itself changing.
    val facts = ConnectionRules.facts(row, rightNow())
    val askChief = LocalAskChief.current
    // The menu order is fixed: Open, then Test and Turn where allowed, then Sign in, Ask, and
    // Remove last. Test and Turn also need acts to supply them, and connectionActs leaves them
    // null while the model is working.
    val actions = buildList {
        add(MenuAction("Open", perform = { acts.open(row) }))
        if (row.testable && acts.test != null) add(MenuAction("Test now", perform = { acts.test(row) }))
        if (row.switchable && acts.turn != null) {
            // The label shows the action that flips the current state, and the call passes the
            // opposite of enabled.
            add(MenuAction(if (row.enabled) "Turn off" else "Turn on", perform = { acts.turn(row, !row.enabled) }))
        }
        // Rows with an Assistant reconnect get no Sign in entry. They reach reconnect only through
        // the fix link.
        if (row.reconnect != null && row.reconnect != KeyReconnect.Assistant) {
            add(MenuAction(ConnectionFix.SIGN_IN.shown, perform = { acts.signIn(row) }))
        }
        add(MenuAction(ManageWords.askAbout(facts.name), perform = { askChief(ManageWords.aboutConnection(facts.name)) }))
        // Remove needs both a removable row and an existing record.
        if (row.removable && row.record != null) {
            add(MenuAction("Remove", danger = true, perform = { acts.remove(row) }))
        }
    }
    // Reading the fix into a local lets the null checks below smart-cast it. The same value is
    // then used for the description, the line and FixLink.
    val fix = facts.fix
    // When a fix is shown, use is left out of the description to match the visible line, which
    // puts the fix where use would go.
    ManageRow(
        title = facts.name,
        subtitle = facts.line.ifBlank { null },
        leading = { KeyGlyph(row.mark) },
        trailing = { ManageMore(actions, moreLabel = "More for ${facts.name}") },
        titleStyle = ChiefType.uiStrong,
        titleLead = if (row.summary.org?.mark != null) {
            { RowOrgMark(row.summary.org) }
        } else {
            // With no org mark, the title has no leading slot.
            null
        },
        described = listOfNotNull(
            facts.name, facts.line.ifBlank { null }, facts.status.words, if (fix == null) facts.use else null,
        ).joinToString(", "),
        lines = {
            if (fix == null) {
                // With nothing to fix, the row shows the same state line as a computer row.
                StatusLine(facts.status, facts.use)
            } else {
                // The state reads as words; the fix is the one action beside them.
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.s3)) {
                    StatusWord(facts.status)
                    // Tapping hands this exact fix to acts.fix, which picks sign-in, assistant
                    // repair or enable according to the fix kind.
                    FixLink(fix) { acts.fix(row, fix) }
                }
            }
        },
        titleLines = 1,
        onClick = { acts.open(row) },
    )
}

/** The state words plus the one calm extra beside them. */
@Composable
private fun StatusLine(status: ConnectionStatus, extra: String?) {
    // The extra appears after a middle dot only when it is non-null, so a null use leaves just the
    // status word.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        StatusWord(status)
        if (extra != null) {
            ChiefText("· $extra", ChiefType.small, Chief.colors.textSecondary, maxLines = 1)
        }
    }
}

/** One computer's own page: its name and state, what Chief reads there, and its synced folders. */
@Composable
fun ComputerPage(
    model: KeysModel,
    device: String,
    browser: KeysBrowser,
    scope: CoroutineScope,
    removal: UndoHolds,
) {
    // A blank device name is rejected here, since the lookup and the heading depend on it.
    pre(device.isNotBlank()) { "a computer, by its name" }
    val colors = Chief.colors
    val openPlace = LocalOpenPlace.current
    // The system back gesture closes the page just as the Connections button does.
    BackHandler { model.closeComputer() }
    // The name match ignores case. If the computer is no longer in the sections, row is null and
    // the page still draws, using the raw device string as its heading with no status.
    val row = model.sections(rightNow()).computers.firstOrNull { it.device.equals(device, ignoreCase = true) }
    Column(
        Modifier
            .fillMaxSize()
            .background(colors.bg)
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(start = Space.s4, top = Space.s2, end = Space.s4, bottom = Space.s6),
        verticalArrangement = Arrangement.spacedBy(Space.s5),
    ) {
        ChiefButton(
            { model.closeComputer() },
            ButtonKind.QUIET,
            true,
            modifier = Modifier.semantics { contentDescription = "Back to Connections" },
        ) {
            ChiefText("Connections", ChiefType.uiStrong, Chief.colors.accentText)
        }
        Column(verticalArrangement = Arrangement.spacedBy(Space.s1)) {
            ChiefText(
                row?.facts?.name ?: device,
                ChiefType.heading.at(22f),
                colors.text,
                Modifier.semantics { heading() },
            )
            if (row != null) {
                StatusLine(row.facts.status, row.facts.use)
            }
            // A blank line counts as no line, so no empty text is drawn.
            val line = row?.facts?.line?.ifBlank { null }
            if (line != null) {
                ChiefText(line, ChiefType.small, colors.textSecondary)
            }
        }
        // Handles opened from the activity list go to the browser together with this device.
        KeysActivity(model) { handle -> browser.open(handle, device) }
        // Rows under a pending removal hold drop out at once, before the hold ends. With no row,
        // the list is empty.
        val rows = (row?.rows ?: emptyList()).filterNot { removal.hides(removalRef(it)) }
        // The whole section is skipped when nothing is left after filtering.
        if (rows.isNotEmpty()) {
            // The actions are rebuilt on each composition, so the model's working state is read
            // fresh every time.
            val acts = connectionActs(model, browser, scope, removal)
            // The count shown is the number of rows after the hidden ones are removed.
            ManageSection("What Chief reads here", rows.size) {
                // Rows are keyed by handle, so list items stay tied to the same connection as the
                // list changes.
                ManageList(rows, { it.handle }) { item -> ConnectionRowView(item, acts) }
            }
        }
        ManageSection("Synced folders") {
            // A list with one item gives this single link row the same list styling as the other
            // sections.
            ManageList(listOf(Unit)) {
                ManageRow(
                    title = "Synced folders",
                    subtitle = "Put a folder shared with this computer here",
                    leading = { ChiefIconView(ChiefIcon.FOLDER, Chief.colors.accent, 18.dp) },
                    trailing = { ManageChevron() },
                    lines = {
                        ChiefText(
                            "Files",
                            ChiefType.uiStrong,
                            Chief.colors.accentText,
                        )
                    },
                    onClick = { openPlace(Place.FOLDERS) },
                )
            }
        }
    }
}

/** The Connections place: one list of everything Chief reads from, with Add in the page header. */
@Composable
fun ConnectionsListPage(
    model: KeysModel,
    browser: KeysBrowser,
    scope: CoroutineScope,
    tips: ManageTips,
    removal: UndoHolds,
    makeCap: () -> Unit,
    add: () -> Unit,
) {
    // Opening a handle is a suspend call, so it is launched on the page's scope rather than run in
    // composition.
    val openRow: (String) -> Unit = { handle ->
        scope.launch { openKeyHandle(model, handle) }
    }
    val next = KeyNoteNext(makeCap, openRow)

    // A freshly connected key's plain-words tip, offered when it lands here.
    val connected = model.notice?.connected
    // The effect runs again whenever the connected handle changes. If no row has that handle, it
    // returns without offering a tip.
    LaunchedEffect(connected) {
        val row = model.rows.firstOrNull { it.handle == connected } ?: return@LaunchedEffect
        tips.offer(
            Place.KEYS,
            ManageWords.connectPhrase(row.title),
        )
    }

    // The Add action sits in the page header as the primary button and calls add directly.
    PlacePage(Place.KEYS, action = PlaceAction("Add", ChiefIcon.PLUS, ButtonKind.PRIMARY, add)) {
        ManageColumn {
            ConnectionsListPageColumn(tips, model, browser, scope, next, removal)
        }
    }
}

/** The removal-hold reference for a list row. */
internal fun removalRef(row: KeyRow) = "disconnect:${row.handle}"

/** One connection's actions, wired to the model — shared by the list rows and the computer page's rows. */
internal fun connectionActs(
    model: KeysModel,
    browser: KeysBrowser,
    scope: CoroutineScope,
    removal: UndoHolds,
): ConnectionActs {
    // This one reconnect is shared by the SIGN_IN fix, the FIX case for Assistant rows, and the
    // Sign in menu entry.
    val reconnect: (KeyRow) -> Unit = { row -> scope.launch { reconnectAndOpen(model, row, browser) } }
    // Remove does not call the model straight away. It opens an undo hold labelled "Removing" for
    // LOCAL keys and "Disconnecting" for others, keyed by removalRef, and removeKey runs through
    // the hold's callback with the value the hold supplies.
    return ConnectionActs(
        open = { row -> scope.launch { openConnectionRow(model, row) } },
        fix = { row, fix ->
            when (fix) {
                ConnectionFix.SIGN_IN -> reconnect(row)
                // A reconnect held by the assistant goes through sign-in even for a plain fix.
                ConnectionFix.FIX -> if (row.reconnect == KeyReconnect.Assistant) {
                    // An Assistant reconnect is sent to sign-in even for a plain fix.
                    reconnect(row)
                } else {
                    // Any other reconnect kind, or none, goes to the assistant repair instead.
                    scope.launch { fixAssistant(model, row) }
                }
                // TURN_ON enables the row through the model rather than through the Turn toggle.
                ConnectionFix.TURN_ON -> scope.launch { enableConnectionRow(model, row) }
            }
        },
        // Testing and switching wait while the model is already working.
        test = if (model.working == null) {
            { row -> scope.launch { testAndOpenKey(model, row, browser) } }
        } else {
            // A null test removes the Test now entry, because ConnectionRowView adds it only when
            // test is present.
            null
        },
        turn = if (model.working == null) {
            { row, on -> scope.launch { setKeyEnabled(model, row, on) } }
        } else {
            // The same applies to Turn: while the model is working, the toggle entry is left out
            // of every row's menu.
            null
        },
        signIn = reconnect,
        remove = { row ->
            removal.hold(
                (if (row.kind == KeyKind.LOCAL) "Removing" else "Disconnecting") + " ${row.title}",
                listOf(removalRef(row)),
            ) { removeKey(model, row, it) }
        },
    )
}
