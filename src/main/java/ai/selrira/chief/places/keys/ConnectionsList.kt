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
import ai.selrira.chief.theme.ChiefGlyph
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ManageColumn
import ai.selrira.chief.theme.ManageList
import ai.selrira.chief.theme.ManageMore
import ai.selrira.chief.theme.ManageRow
import ai.selrira.chief.theme.ManageSection
import ai.selrira.chief.theme.MenuAction
import ai.selrira.chief.theme.RowChevron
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
    // The minimum height keeps a one-line link at the shared touch size.
    Box(
        Modifier
            .heightIn(min = ManageTouch)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.CenterStart,
    ) { ChiefText(fix.shown, ChiefType.small, Chief.colors.accentText, maxLines = 1) }
}

/** One computer from the list. Everything about it lives on [ComputerPage]. */
@Composable
private fun ComputerRowView(facts: ComputerFacts, onOpen: () -> Unit) {
    val askChief = LocalAskChief.current
    // Blank lines and a null use are skipped, so the spoken label has no empty parts.
    ManageRow(
        title = facts.name,
        subtitle = facts.line.ifBlank { null },
        glyph = { ChiefGlyph(ChiefIcon.COMPUTER, Modifier.size(18.dp), Chief.colors.accent) },
        action = {
            ManageMore(
                listOf(
                    MenuAction("Open", onClick = onOpen),
                    MenuAction(ManageWords.askAbout(facts.name), onClick = { askChief(ManageWords.aboutConnection(facts.name)) }),
                ),
                moreLabel = "More for ${facts.name}",
            )
        },
        titleStyle = ChiefType.uiStrong,
        semanticsMerge = listOfNotNull(
            facts.name, facts.line.ifBlank { null }, facts.status.words, facts.use,
        ).joinToString(", "),
        detail = { StatusLine(facts.status, facts.use) },
        titleMaxLines = 1,
        onClick = onOpen,
    )
}

/** One account or model from the list, with its key as the glyph and any fix inline. */
@Composable
internal fun ConnectionRowView(row: KeyRow, acts: ConnectionActs) {
    val facts = ConnectionRules.facts(row, rightNow())
    val askChief = LocalAskChief.current
    val actions = buildList {
        add(MenuAction("Open", onClick = { acts.open(row) }))
        // This entry needs both a testable row and a non-null acts.test. The second is false while
        // the model is working.
        if (row.testable && acts.test != null) add(MenuAction("Test now", onClick = { acts.test(row) }))
        if (row.switchable && acts.turn != null) {
            // This passes the opposite of the current state, so the label and the action always
            // agree.
            add(MenuAction(if (row.enabled) "Turn off" else "Turn on", onClick = { acts.turn(row, !row.enabled) }))
        }
        // Rows whose reconnect is held by the assistant get no sign-in entry here. Their reconnect
        // is reached through the inline fix instead, because FIX routes them to the same
        // reconnect.
        if (row.reconnect != null && row.reconnect != KeyReconnect.Assistant) {
            add(MenuAction(ConnectionFix.SIGN_IN.words, onClick = { acts.signIn(row) }))
        }
        add(MenuAction(ManageWords.askAbout(facts.name), onClick = { askChief(ManageWords.aboutConnection(facts.name)) }))
        // A row without a record is never offered Remove, even when it is marked removable.
        if (row.removable && row.record != null) {
            add(MenuAction("Remove", destructive = true, onClick = { acts.remove(row) }))
        }
    }
    // When there is a fix, the detail shows the fix link in place of the use extra. The merged
    // spoken label drops use to match.
    val fix = facts.fix
    ManageRow(
        title = facts.name,
        subtitle = facts.line.ifBlank { null },
        glyph = { KeyGlyph(row.mark) },
        action = { ManageMore(actions, moreLabel = "More for ${facts.name}") },
        titleStyle = ChiefType.uiStrong,
        leading = if (row.summary.org?.mark != null) {
            { RowOrgMark(row.summary.org) }
        } else {
            null
        },
        semanticsMerge = listOfNotNull(
            facts.name, facts.line.ifBlank { null }, facts.status.words, if (fix == null) facts.use else null,
        ).joinToString(", "),
        detail = {
            if (fix == null) {
                StatusLine(facts.status, facts.use)
            } else {
                // The state reads as words; the fix is the one action beside them.
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.s3)) {
                    StatusWord(facts.status)
                    FixLink(fix) { acts.fix(row, fix) }
                }
            }
        },
        titleMaxLines = 1,
        onClick = { acts.open(row) },
    )
}

/** The state words plus the one calm extra beside them. */
@Composable
private fun StatusLine(status: ConnectionStatus, extra: String?) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        StatusWord(status)
        if (extra != null) {
            // The middle dot separates the extra from the status word. A null extra shows nothing
            // after it.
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
    // The page looks its computer up by name, so a blank name is refused before anything is drawn.
    pre(device.isNotBlank()) { "a computer, by its name" }
    val colors = Chief.colors
    val openPlace = LocalOpenPlace.current
    // System back and the header button both close the computer through the model.
    BackHandler { model.closeComputer() }
    // The device name matches case-insensitively. The row is null when no computer has this name,
    // and the page then falls back to the raw name with no status.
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
            // The heading uses the friendly name when the row is known, and otherwise the name
            // that was passed in.
            ChiefText(
                row?.facts?.name ?: device,
                ChiefType.heading.at(22f),
                colors.text,
                Modifier.semantics { heading() },
            )
            if (row != null) {
                StatusLine(row.facts.status, row.facts.use)
            }
            val line = row?.facts?.line?.ifBlank { null }
            if (line != null) {
                ChiefText(line, ChiefType.small, colors.textSecondary)
            }
        }
        KeysActivity(model) { handle -> browser.open(handle, device) }
        // Rows under a pending removal hold are dropped right away. The ref must match removalRef,
        // or a row being removed would still show.
        val rows = (row?.rows ?: emptyList()).filterNot { removal.hides(removalRef(it)) }
        // With no visible rows the whole section is left out, and no actions are built for it.
        if (rows.isNotEmpty()) {
            val acts = connectionActs(model, browser, scope, removal)
            ManageSection("What Chief reads here", rows.size) {
                ManageList(rows, { it.handle }) { item -> ConnectionRowView(item, acts) }
            }
        }
        ManageSection("Synced folders") {
            // A one-item list lets the single row take the list's framing.
            ManageList(listOf(Unit)) {
                ManageRow(
                    title = "Synced folders",
                    subtitle = "Put a folder shared with this computer here",
                    glyph = { ChiefGlyph(ChiefIcon.FOLDER, Modifier.size(18.dp), Chief.colors.accent) },
                    action = { RowChevron() },
                    detailGap = Space.s2,
                    detail = {
                        ChiefText(
                            "Files",
                            ChiefType.uiStrong,
                            Chief.colors.accentText,
                        )
                    },
                    onClick = { openPlace(Place.FILES) },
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
    // Opening runs in the page scope, so the note's next step does not block composition.
    val openRow: (String) -> Unit = { handle ->
        scope.launch { openConnection(model, handle) }
    }
    val next = KeyNoteNext(makeCap, openRow)

    // A freshly connected key's plain-words tip, offered when it lands here.
    val connected = model.notice?.connected
    // The effect is keyed on the connected handle alone. A row that shows up later for the same
    // handle does not rerun it. When no row matches, no tip is offered.
    LaunchedEffect(connected) {
        val row = model.rows.firstOrNull { it.handle == connected } ?: return@LaunchedEffect
        tips.offer(
            Place.KEYS,
            ManageWords.connectPhrase(row.title),
        )
    }

    PlacePage(Place.KEYS, trailing = PlaceAction("Add", ChiefIcon.PLUS, ButtonKind.PRIMARY, add)) {
        ManageColumn {
            val acts = connectionActs(model, browser, scope, removal)
            val s4Pad = Space.s4
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = s4Pad),
                verticalArrangement = Arrangement.spacedBy(Space.s5),
            ) {
                // This is the same hold filter as the computer page, so both lists hide a row at
                // the same moment.
                val rows = model.rows.filterNot { removal.hides(removalRef(it)) }
                ManageSection("Connections", rows.size) {
                    ManageList(rows, { row: KeyRow -> row.handle }) { row: KeyRow ->
                        ConnectionRowView(row, acts)
                    }
                }
                KeyNote(model.notice, next) { model.dismissNote() }
                ConnectAdd(model, next, tips = tips) { model.clearError() }
                ComputerConnectAdd(model, next)
            }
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
    // One reconnect is shared by the SIGN_IN fix, the FIX case for assistant-held rows, and the
    // sign-in menu entry.
    val reconnect: (KeyRow) -> Unit = { row -> scope.launch { reconnectRow(model, row, browser) } }
    // Remove does not call the model directly. It hands removeRow to removal.hold under
    // removalRef(row), the same ref both lists filter on, so the row stays hidden while the hold
    // lasts.
    return ConnectionActs(
        open = { row -> scope.launch { openRow(model, row) } },
        fix = { row, fix ->
            when (fix) {
                ConnectionFix.SIGN_IN -> reconnect(row)
                // A reconnect held by the assistant goes through sign-in even for a plain fix.
                ConnectionFix.FIX -> if (row.reconnect == KeyReconnect.Assistant) {
                    reconnect(row)
                } else {
                    scope.launch { fixRow(model, row) }
                }
                ConnectionFix.TURN_ON -> scope.launch { switchRow(model, row, true) }
            }
        },
        // Testing and switching wait while the model is already working.
        test = if (model.working == null) {
            { row -> scope.launch { testRow(model, row, browser) } }
        } else {
            // A null test or turn makes ConnectionRowView leave that menu entry out while the
            // model is working. Nothing is queued. Both are re-read each time connectionActs runs.
            null
        },
        turn = if (model.working == null) {
            { row, on -> scope.launch { switchRow(model, row, on) } }
        } else {
            null
        },
        signIn = reconnect,
        remove = { row ->
            removal.hold(
                (if (row.kind == KeyKind.LOCAL) "Removing" else "Disconnecting") + " ${row.title}",
                listOf(removalRef(row)),
            ) { removeRow(model, row) }
        },
    )
}
