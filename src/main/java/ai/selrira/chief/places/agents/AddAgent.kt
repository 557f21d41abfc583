/*
 * Builds the add-an-agent screen in Compose. AddAgentFlow reads the choices from AddAgentApi and
 * shows each AddGroup through AddGroupView and each AddRow through AddRowView. A tapped row then
 * goes either to a door in AddAgentDoors or to AddSecondStep. AddSecondStep collects a name, an
 * optional purpose and where the agent is shared, and AddSpaceRows ticks extra spaces into a map
 * of space id to level. Its button asks the api to draft an agent on a harness, whose review
 * page the doors open, or to name a session, which the doors are then done with. Most state is
 * remembered per space id or per row key, so changing either starts that state afresh.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.AddAgentApi
import ai.selrira.chief.client.places.AddChoices
import ai.selrira.chief.client.places.AddGroup
import ai.selrira.chief.client.places.AddLevel
import ai.selrira.chief.client.places.AddRow
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.Checkbox
import ai.selrira.chief.guard.DropdownMenuItem
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.RadioButton
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.PlaceRead
import ai.selrira.chief.places.placeAttempt
import ai.selrira.chief.places.chat.ChatNote
import ai.selrira.chief.places.chat.ChatProgress
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ManageList
import ai.selrira.chief.theme.Tokens

import android.content.ClipData
import android.content.ClipboardManager

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import java.util.concurrent.CancellationException

// One row of the add menu: what it is, any notes on it, and its action.
@Composable
fun AddRowView(row: AddRow, onAct: (AddRow) -> Unit) {
    val colors = Chief.colors
    val context = LocalContext.current
    // Whether the outside detail is shown; kept per row key, so a different row in the same slot
    // starts hidden.
    val reveal = remember(row.key) { mutableStateOf(false) }

    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = Tokens.Size.target)
            .padding(vertical = Tokens.Space.s1),
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            ChiefText(row.title, ChiefType.uiStrong.at(14.5f), colors.text, maxLines = 2)
            ChiefText(row.sub, ChiefType.small.at(13f), colors.textMuted)
            // A copyable address is shown under the row.
            if (row.action == "copy_address" && row.url != null) {
                ChiefText(row.url, ChiefType.small.at(12f), colors.textSecondary)
            }
            // A problem is prefixed with a warning sign and drawn in the warning colour.
            row.problem?.let { ChiefText("⚠ $it", ChiefType.small.at(13f), colors.warning) }
            // Held text that ends in a colon and a web address has that ending replaced by a full
            // stop; held text with no trailing address shows unchanged.
            row.held?.let {
                ChiefText(
                    it.replace(Regex(":\\s*https?://\\S+$"), "."),
                    ChiefType.small.at(12.5f),
                    colors.textMuted,
                )
            }
            // The chip toggles the detail of what runs outside Chief.
            row.outside?.let { detail ->
                ChiefText(
                    "OUTSIDE CHIEF",
                    ChiefType.uiStrong.at(10.5f),
                    colors.warning,
                    modifier = Modifier
                        .clickable(role = Role.Button) { reveal.value = !reveal.value }
                        .background(colors.warningSoft, RoundedCornerShape(Tokens.Radius.sm))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                )
                if (reveal.value) {
                    ChiefText(detail, ChiefType.small.at(12.5f), colors.textSecondary)
                }
            }
        }
        // The trailing control is chosen by the action string. "none" shows nothing and "added"
        // shows the label as plain text. "copy_address" copies row.url, or empty text when it is
        // null, under the clip label "Chief" and never calls onAct. "change_level" shows Change
        // and "sign_in" shows the label. Any other action calls onAct, with the primary style only
        // for a lead row.
        when (row.action) {
            "none" -> {}
            "added" -> ChiefText(row.label, ChiefType.small.at(13f), colors.textMuted)
            "copy_address" -> ChiefButton(
                onClick = {
                    val clip = context.getSystemService(ClipboardManager::class.java)
                    clip?.setPrimaryClip(ClipData.newPlainText("Chief", row.url ?: ""))
                },
                kind = ButtonKind.SECONDARY,
                compact = true,
            ) { ButtonText("Copy") }
            "change_level", "sign_in" -> ChiefButton(
                onClick = { onAct(row) },
                kind = ButtonKind.QUIET,
                compact = true,
            ) { ButtonText(if (row.action == "change_level") "Change" else row.label) }
            else -> ChiefButton(
                onClick = { onAct(row) },
                kind = if (row.lead) ButtonKind.PRIMARY else ButtonKind.SECONDARY,
                compact = true,
            ) { ButtonText(row.label) }
        }
    }
}

/**
 * Reads the add choices for one space, or for none, and shows them; a picked row swaps the list
 * for AddSecondStep until its back action clears the pick.
 */
@Composable
fun AddAgentFlow(
    api: AddAgentApi,
    // null when the agent is not added to a space.
    spaceId: String?,
    doors: AddAgentDoors,
    // Choices already read, shown without reading them again.
    initialChoices: AddChoices? = null,
    // Called with every fresh read, so the caller can keep it.
    keep: (AddChoices) -> Unit = {},
) {
    // A space id, when given, must not be blank.
    pre(spaceId == null || spaceId.isNotBlank()) { "a space, or none" }
    // Kept choices must come from the same kind of door: both with a space or both without. For
    // example, choices read with no space can't be passed in for space "s1".
    pre(initialChoices == null || (initialChoices.spaceId == null) == (spaceId == null)) {
        "choices kept for this door"
    }
    val colors = Chief.colors
    val scope = rememberCoroutineScope()
    // All four states are keyed on spaceId, so a new space restarts from initialChoices, with no
    // error, no pick and a reload count of 0.
    val choices = remember(spaceId) { mutableStateOf(initialChoices) }
    val loadError = remember(spaceId) { mutableStateOf<String?>(null) }
    // A picked row opens the second step.
    val picked = remember(spaceId) { mutableStateOf<AddRow?>(null) }
    // Bumping this counter re-runs the read effect; 0 means no retry has been asked for yet.
    val reload = remember(spaceId) { mutableStateOf(0) }

    // Runs on first composition, on a space change and on every retry.
    LaunchedEffect(spaceId, reload.value) {
        // Skips the read only on the first run when choices were passed in; any retry (count 1 or
        // more) reads again.
        if (reload.value == 0 && choices.value != null) return@LaunchedEffect
        // Clears an old error first so that, while choices are null, the progress line replaces
        // the retry note during the read.
        loadError.value = null
        val fetched = try {
            try {
                try {
                    // Each successful read is handed to keep before it is stored here.
                    api.choices(spaceId).also { keep(it) }
                } catch (e: Throwable) {
                    // A failure the boundary counts is still shown, unless the screen is gone.
                    if (Boundary.fails(e)) {
                        // The generic message is written only while the coroutine is still active;
                        // a failure of that write is swallowed only when Boundary.contains accepts
                        // it.
                        try {
                            if (kotlin.coroutines.coroutineContext.isActive) {
                                loadError.value = ChiefError.wentWrong().message
                            }
                        } catch (t: Throwable) {
                            if (!Boundary.contains(t)) throw t
                        }
                    }
                    // The original failure is always rethrown. A ChiefError therefore still
                    // reaches the outer catch, whose own message then replaces the generic one.
                    throw e
                }
            } catch (e: CancellationException) {
                // Cancelled while still active: shown as a failure too.
                if (kotlin.coroutines.coroutineContext.isActive) {
                    try {
                        loadError.value = ChiefError.wentWrong().message
                    } catch (t: Throwable) {
                        if (!Boundary.contains(t)) throw t
                    }
                }
                // Cancellation is rethrown after the message, so the effect still ends without
                // storing choices.
                throw e
            }
        } catch (e: ChiefError) {
            // Only a ChiefError becomes a shown message here; the read yields null so the screen
            // falls back to the retry note. Other throwables leave the effect before the store
            // below.
            loadError.value = e.message
            null
        }
        // Reached only on success or on a ChiefError, so a failed read replaces any earlier
        // choices with null.
        choices.value = fetched
    }

    val current = choices.value
    // With no choices, an error offers Try again, which bumps the reload counter; with no error
    // the progress line shows.
    if (current == null) {
        loadError.value?.let {
            ChatNote(it, action = "Try again", onAction = { reload.value += 1 })
        } ?: ChatProgress("Reading your agents and what runs on your computers…")
        return
    }

    // A picked row replaces the whole list with the second step. Its back action clears the pick,
    // and the list returns without a new read, since the effect's keys are unchanged.
    picked.value?.let { row ->
        AddSecondStep(api, current, row, { picked.value = null }, doors)
        return
    }

    // Conditions are tried in order, so an add row with a harness opens the second step even if it
    // also carries a url or an agent. Example: action "add", no harness, url set → the url opens
    // through doors.open. Rows that match nothing do nothing.
    val act: (AddRow) -> Unit = { row ->
        when {
            row.action == "add" && row.harness != null -> picked.value = row
            row.action == "name_it" -> picked.value = row
            row.action == "add" && row.url != null -> doors.open(row.url)
            // Only inside a space and with held text is the held add launched in this screen's
            // scope, with loadError passed in for addRowHeld to report into.
            row.action == "add" && row.agent != null
                && current.spaceId != null && row.held != null ->
                scope.launch { addRowHeld(doors, row, current, loadError, api) }
            // Any other agent row goes to the level steps with a null second argument.
            row.action == "add" && row.agent != null -> doors.levelSteps(row.agent, null)
            row.action == "change_level" && row.url != null -> doors.open(row.url)
            // Sign-in opens the computer page built from the harness device id.
            row.action == "sign_in" && row.harness != null ->
                doors.open("/agents/computer/${row.harness.deviceId}")
            else -> {}
        }
    }

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3)) {
        // The make-new entry appears only when the doors provide it, drawn as a one-item
        // ManageList.
        doors.makeNew?.let { openBuild ->
            ManageList(listOf(Unit)) {
                QuietRow("Make a new agent ›", openBuild)
            }
        }
        loadError.value?.let {
            // An error from a later action shows above the groups and Done clears it; the choices
            // stay on screen.
            ChatNote(it, action = "Done", onAction = { loadError.value = null })
        }
        current.groups.forEach { group -> AddGroupView(group, act) }
    }
}

/**
 * Shows a group's direct rows in a list, then its folds under one summary line that toggles them.
 */
@Composable
fun AddGroupView(group: AddGroup, act: (AddRow) -> Unit) {
    val colors = Chief.colors
    // Small sets open; long runner lists stay tucked away.
    val open = remember(group.title) {
        // Starts open when the folds hold 3 rows or fewer in total. For example, folds of 2 and 2
        // rows make 4, so the group starts closed. Keyed on the title, so a new title decides
        // again.
        mutableStateOf(group.folds.sumOf { it.rows.size } <= 3)
    }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        ChiefText(
            group.title,
            ChiefType.uiStrong.at(13f),
            colors.textSecondary,
            modifier = Modifier.semantics { heading() },
        )
        // The list is skipped when the group has no direct rows.
        if (group.rows.isNotEmpty()) {
            ManageList(group.rows, itemKey = { it.key }) {
                Box(Modifier.padding(horizontal = Tokens.Space.s4, vertical = Tokens.Space.s2)) {
                    AddRowView(it, act)
                }
            }
        }
        // The toggle line appears only when there are folds; with no summary it reads Running
        // sessions.
        if (group.folds.isNotEmpty()) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = Tokens.Size.target)
                    .clickable(role = Role.Button) { open.value = !open.value },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ChiefText(
                    "${if (open.value) "▾ " else "▸ "}${group.summary ?: "Running sessions"}",
                    ChiefType.small.at(13.5f),
                    colors.textSecondary,
                )
            }
            if (open.value) {
                group.folds.forEach { fold ->
                    ChiefText(
                        fold.title,
                        ChiefType.uiStrong.at(13f),
                        colors.text,
                        modifier = Modifier.padding(top = Tokens.Space.s1),
                    )
                    // Folded rows are drawn directly, without the list's padding.
                    fold.rows.forEach { AddRowView(it, act) }
                }
            }
        }
    }
}

// The step after a pick: a name, what it should do, and where it is shared.
@Composable
fun AddSecondStep(
    api: AddAgentApi,
    read: AddChoices,
    row: AddRow,
    onBack: () -> Unit,
    doors: AddAgentDoors,
) {
    // The step needs a harness to make an agent or a session to name; the header and the button's
    // two branches rely on one of them being present.
    pre(row.harness != null || row.session != null) { "a harness or a session" }
    val colors = Chief.colors
    val scope = rememberCoroutineScope()
    // A session whose title starts with a quote is prefilled with the quotes stripped from both
    // ends, e.g. "\"Notes\"" gives Notes; otherwise the name starts empty.
    val name = remember(row.key) {
        mutableStateOf(
            if (row.session != null && row.title.startsWith("\"")) row.title.trim('"') else "",
        )
    }
    val purpose = remember(row.key) { mutableStateOf("") }
    // The level for the current space starts as "here"; all of this state resets when the row key
    // changes.
    val shareHere = remember(row.key) { mutableStateOf("here") }
    val moreSpaces = remember(row.key) { mutableStateOf(false) }
    // Message for the note above the button, used for the blank-name check and for failures.
    val created = remember(row.key) { mutableStateOf<String?>(null) }
    // True while a request runs, which disables the button against a second tap.
    val making = remember(row.key) { mutableStateOf(false) }
    // Other spaces ticked, each with the level it gets there.
    val picks = remember(row.key) { mutableStateMapOf<String, String>() }

    // The session branch is used only when harness is null, and the precondition then makes
    // session non-null.
    val header = row.harness?.let { "Add ${it.name} on ${it.computer}" }
        ?: "Name this ${row.session!!.harness} session"

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3)) {
        // The back line names the space when the read has one.
        ChiefText(
            "‹ ${read.spaceName?.let { "Add an agent to $it" } ?: "Add an agent"}",
            ChiefType.small.at(14f),
            colors.accentText,
            modifier = Modifier
                .heightIn(min = Tokens.Size.target)
                .clickable(role = Role.Button, onClick = onBack),
        )
        ChiefText(
            header,
            ChiefType.heading.at(19f),
            colors.text,
            modifier = Modifier.semantics { heading() },
        )
        // Names are cut to 80 characters as they are typed.
        ChiefField(
            value = name.value,
            onValueChange = { name.value = it.take(80) },
            label = "Name",
            modifier = Modifier.fillMaxWidth(),
        )
        ChiefText(
            "What you and the people in your spaces call it, and @mention.",
            ChiefType.small.at(13f),
            colors.textMuted,
        )
        // Purpose is asked only for a harness, since only that branch saves it; input is cut to
        // 40,000 characters.
        if (row.harness != null) {
            ChiefField(
                value = purpose.value,
                onValueChange = { purpose.value = it.take(40_000) },
                label = "What should it do? (optional)",
                modifier = Modifier.fillMaxWidth(),
                singleLine = false,
            )
            ChiefText(
                "Chief keeps your words exactly. Left empty, it does what it's asked.",
                ChiefType.small.at(12.5f),
                colors.textMuted,
            )
        }
        // Inside a space, the level radios and the toggle for other spaces are shown; with no
        // space, the spaces list shows directly under its own heading.
        if (read.spaceId != null) {
            ChiefText(
                read.question ?: "What can people here ask it to do?",
                ChiefType.uiStrong.at(15f),
                colors.text,
            )
            read.levels.forEach { choice ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = Tokens.Size.target)
                        .clickable(role = Role.RadioButton) { shareHere.value = choice.level },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(
                        selected = shareHere.value == choice.level,
                        onClick = null,
                        colors = RadioButtonDefaults.colors(selectedColor = colors.accent),
                    )
                    Column(Modifier.weight(1f)) {
                        // The full_computer level gets a trailing ellipsis.
                        ChiefText(
                            choice.levelName + if (choice.level == "full_computer") "…" else "",
                            ChiefType.uiStrong.at(14.5f),
                            colors.text,
                        )
                        ChiefText(
                            choice.words,
                            ChiefType.small.at(12.5f),
                            colors.textMuted,
                        )
                    }
                }
            }
            ChiefText(
                "${if (moreSpaces.value) "▾ " else "▸ "}Also add it to other spaces",
                ChiefType.small.at(14f),
                colors.textSecondary,
                modifier = Modifier
                    .heightIn(min = Tokens.Size.target)
                    .clickable(role = Role.Button) { moreSpaces.value = !moreSpaces.value },
            )
        } else {
            ChiefText("Spaces (optional)", ChiefType.uiStrong.at(15f), colors.text)
        }
        // Ticked spaces can choose a level only when there is no current space; inside one, each
        // keeps "here".
        if (read.spaceId == null || moreSpaces.value) {
            AddSpaceRows(read, picks, canPick = read.spaceId == null)
        }
        created.value?.let { ChatNote(it, action = "Done", onAction = { created.value = null }) }
        ChiefButton(
            onClick = {
                if (name.value.isBlank()) {
                    // A blank name stops before any request and shows this note.
                    created.value = "Give it a name."
                    return@ChiefButton
                }
                making.value = true
                scope.launch {
                    // Inside a space, the current space at its chosen level comes first; then the
                    // ticked spaces, ordered by their place in read.spaces.
                    val targets = listOfNotNull(read.spaceId?.let { it to shareHere.value }) +
                        picks.toList()
                            .sortedBy { read.spaces.indexOfFirst { s -> s.spaceId == it.first } }
                    if (row.harness != null) {
                        // A harness agent becomes a draft; its review page turns it on. A null
                        // from guarded ends the coroutine, and its failure lambda shows the message
                        // and enables the button again.
                        val draft: String = guarded(
                            {
                                created.value = it.message
                                making.value = false
                            },
                        ) {
                            api.prepareHarness(row.harness, name.value.trim(), purpose.value.trim(), targets)
                        } ?: return@launch
                        doors.openReview(draft)
                    } else {
                        // Non-null here by the precondition, since harness is null.
                        val session = row.session!!
                        guarded(
                            {
                                created.value = it.message
                                making.value = false
                            },
                        ) {
                            // Names the session, then adds it to each space at its level.
                            api.addSession(session, name.value.trim(), targets)
                        } ?: return@launch
                        doors.done("session:${session.contextId}")
                    }
                }
            },
            kind = ButtonKind.PRIMARY,
            enabled = !making.value,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The label uses the trimmed name, or "it" when that is empty. A harness always shows
            // Review setup, and inside a space with no name yet it reads Add it here.
            val n = name.value.trim().ifEmpty { "it" }
            ButtonText(
                when {
                    row.harness != null -> "Review setup"
                    read.spaceId != null -> "Add $n here"
                    else -> "Add $n"
                },
            )
        }
    }
}

/**
 * Lists every space except the current one, each with a checkbox that writes into ticked, a map
 * from space id to level.
 */
@Composable
fun AddSpaceRows(
    read: AddChoices,
    ticked: MutableMap<String, String>,
    canPick: Boolean,
) {
    val colors = Chief.colors
    // Spaces are searchable by the words on them.
    val filter = remember { mutableStateOf("") }
    val rows = read.spaces.filter { it.spaceId != read.spaceId }
    // The search field shows only for 7 or more spaces.
    if (rows.size > 6) {
        ChiefField(
            value = filter.value,
            onValueChange = { filter.value = it.take(200) },
            label = "Search your spaces",
            modifier = Modifier.fillMaxWidth(),
        )
    }
    // Search text is lowercased and split on anything but ASCII letters and digits. For example,
    // "Team-Alpha 2" gives team, alpha and 2, and a space shows only if its lowercased line
    // contains every one of them. An empty search keeps all rows.
    val words = filter.value.lowercase().split(Regex("[^a-z0-9]+")).filter { it.isNotEmpty() }
    val visible = rows.filter { row ->
        words.all { row.line.lowercase().contains(it) }
    }
    visible.forEach { row ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = Tokens.Size.target),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val isTicked = row.spaceId in ticked
                // Ticking adds the space at level "here"; unticking removes its entry, level and
                // all.
                Checkbox(
                    checked = isTicked,
                    onCheckedChange = {
                        if (it) ticked[row.spaceId] = "here" else ticked.remove(row.spaceId)
                    },
                    colors = CheckboxDefaults.colors(checkedColor = colors.accent),
                )
                Column(Modifier.weight(1f)) {
                    ChiefText(row.name, ChiefType.uiStrong.at(14.5f), colors.text)
                    // The second line joins whichever of with and active are present, separated by
                    // a middle dot.
                    ChiefText(
                        listOfNotNull(row.with, row.active).joinToString(" · "),
                        ChiefType.small.at(12.5f),
                        colors.textMuted,
                    )
                }
                // The level a ticked space gets, changed from a menu.
                if (canPick && isTicked) {
                    // Menu open state, kept per space id.
                    val level = remember(row.spaceId) { mutableStateOf(false) }
                    // Shows the name of the ticked level as found in read.levels, or Here when
                    // that level isn't listed.
                    val name = read.levels.firstOrNull { it.level == ticked[row.spaceId] }
                        ?.levelName ?: "Here"
                    ChiefText(
                        "$name ▾",
                        ChiefType.small.at(13.5f),
                        colors.accentText,
                        modifier = Modifier
                            .heightIn(min = Tokens.Size.target)
                            .clickable(role = Role.Button) { level.value = true }
                            .padding(horizontal = Tokens.Space.s2),
                    )
                    // The menu offers only those entries of read.levels whose level is here or
                    // memory, and a choice overwrites the ticked level.
                    DropdownMenu(expanded = level.value, onDismissRequest = { level.value = false }) {
                        read.levels
                            .filter { it.level == "here" || it.level == "memory" }
                            .forEach { choice ->
                                DropdownMenuItem(
                                    text = { levelLabel(choice) },
                                    onClick = {
                                        ticked[row.spaceId] = choice.level
                                        level.value = false
                                    },
                                )
                            }
                    }
                }
            }
        }
    // Holds by construction, since rows already drops the current space's id.
    post(rows.none { it.spaceId == read.spaceId }) { "the space given is not offered again" }
}

/**
 * Runs [work]; a [ChiefError] goes to [failed] and gives null, so the caller stops there.
 */
private suspend fun <T> guarded(failed: (ChiefError) -> Unit, work: suspend () -> T): T? =
    when (val read = placeAttempt { work() }) {
        is PlaceRead.Got -> read.got
        is PlaceRead.Failed -> null.also { failed(read.error) }
    }

/** Adds an agent offered in this space at "here" at once, then hands it on; a failure is the note. */
private suspend fun addRowHeld(
    doors: AddAgentDoors,
    row: AddRow,
    read: AddChoices,
    problem: MutableState<String?>,
    api: AddAgentApi,
) {
    val spaceId = read.spaceId ?: return
    val agent = row.agent ?: return
    guarded({ problem.value = it.message }) { api.addHere(spaceId, agent) } ?: return
    doors.done(agent)
}

/** A level in the menu: its name, and what it lets the agent do there. */
@Composable
private fun levelLabel(choice: AddLevel) {
    Column {
        ChiefText(choice.levelName, ChiefType.ui, Chief.colors.text)
        ChiefText(choice.words, ChiefType.small, Chief.colors.textSecondary)
    }
}
