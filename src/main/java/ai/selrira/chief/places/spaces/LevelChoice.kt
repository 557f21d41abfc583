package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceAgentChoice
import ai.selrira.chief.client.places.SpaceAgentLevels
import ai.selrira.chief.client.places.SpaceKnownFolder
import ai.selrira.chief.client.places.SpaceLevelComputer
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.Switch
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.chat.ChatNote
import ai.selrira.chief.places.chat.NoteTone
import ai.selrira.chief.shell.LocalOpenAccess
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

// The folders page of the level choice: which computer, which folders or the
// whole sandboxed computer, and the limits an agent gets there.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun FoldersPage(spaces: SpacesModel, levels: SpaceAgentLevels, agent: SpaceAgentChoice, back: () -> Unit) {
    // Every agent is keyed by agent.agent, so the agent passed in must be one of the agents in
    // levels.
    pre(levels.agents.any { it.agent == agent.agent }) { "FoldersPage needs one of the space's agents" }
    val colors = Chief.colors
    val openAccess = LocalOpenAccess.current
    // This is the agent's current level, taken only when agent.here. It is passed to giveLevel and
    // decides whether the whole computer is switched on at first.
    val openFirst = agent.level?.level?.takeIf { agent.here }
    // All state below is remembered per agent.agent, so opening another agent starts from its own
    // values. A null here leaves the choice to LevelChoiceWords.computerOf.
    var computer by remember(agent.agent) { mutableStateOf<SpaceLevelComputer?>(null) }
    val picked = LevelChoiceWords.computerOf(agent, levels, computer)
    val picking = agent.pickComputer
    val pickedName = picked?.label ?: agent.computer ?: "The computer it runs on"
    val full = agent.offer("full_computer")?.takeIf { it.available }
    val folders = agent.offer("folders")?.takeIf { it.available }
    val sandbox = full?.mode("sandboxed")
    // The whole computer counts as sandbox-only when its offer has an available "sandboxed" mode
    // or lists no modes at all. Without a full_computer offer this is false.
    val sandboxOnly = sandbox?.available == true || full?.modes?.isEmpty() == true
    // Whole-computer mode starts on only when sandboxing is possible and either the agent already
    // has full_computer or there is no folders offer to fall back on.
    var computerMode by remember(agent.agent) { mutableStateOf(sandboxOnly && (openFirst == "full_computer" || folders == null)) }
    var selected by remember(agent.agent) { mutableStateOf(agent.folders?.toSet() ?: emptySet()) }
    var extra by remember(agent.agent) { mutableStateOf(emptyList<SpaceKnownFolder>()) }
    var showPathBox by remember(agent.agent) { mutableStateOf(false) }
    var typedPath by remember(agent.agent) { mutableStateOf("") }
    var editLimits by remember(agent.agent) { mutableStateOf(false) }
    val defaults = levels.sandboxDefaults
    var cpus by remember(agent.agent) { mutableStateOf(defaults.cpus.toString()) }
    var memory by remember(agent.agent) { mutableStateOf(SpaceLevelWords.number(defaults.memoryGb)) }
    var minutes by remember(agent.agent) { mutableStateOf(defaults.minutes.toString()) }
    var disk by remember(agent.agent) { mutableStateOf(SpaceLevelWords.number(defaults.diskGb)) }
    // Three runs is the starting value shown in the run settings.
    var runs by remember(agent.agent) { mutableStateOf("3") }
    var asksFirst by remember(agent.agent) { mutableStateOf(levels.asksFirstFor(agent.agent)) }
    var setEnd by remember(agent.agent) { mutableStateOf(false) }
    var ends by remember(agent.agent) { mutableStateOf<LocalDate?>(null) }
    var pickingDate by remember { mutableStateOf(false) }
    var error by remember(agent.agent) { mutableStateOf<String?>(null) }
    // Failures reported by the own-hands flow land in error and show as a warning note above Save.
    val ownHands = rememberOwnHands { error = it }
    val shown = picked?.folders.orEmpty() + extra
    // Picked paths that no listed folder covers are shown as typed folders.
    val allPicked = selected.filter { path -> picked?.folders.orEmpty().none { it.path == path } && extra.none { it.path == path } }
    // Paths that LevelChoiceWords.typed rejects get no row, so they are also dropped from
    // chosenFolders below.
    val path = allPicked.mapNotNull { LevelChoiceWords.typed(it) }
    // distinctBy keeps the first row for each path. Listed folders win over added ones, and both
    // win over rows rebuilt from picked paths.
    val rows = (shown + path).distinctBy { it.path }
    val mode = if (computerMode) "full_computer" else "folders"
    val needsAdmin = agent.plain
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            ChiefButton(onClick = back, kind = ButtonKind.QUIET, compact = true) {
                ChiefText(text = "Back", style = ChiefType.ui, color = Chief.colors.accentText)
            }
            ChiefText(
                text = LevelChoiceWords.foldersOn(pickedName),
                style = ChiefType.uiStrong.at(16f),
                color = colors.text,
                modifier = Modifier.weight(1f).padding(start = Tokens.Space.s2).semantics { heading() },
                maxLines = 2,
            )
        }
        if (picking) {
            SpaceSectionLabel("Computer", primary = true)
            if (levels.computers.isEmpty()) {
                ChiefText(
                    text = "None of your computers can take work yet.",
                    style = ChiefType.small.at(13f),
                    color = colors.textSecondary,
                )
            }
            levels.computers.forEach { machine ->
                val why = when {
                    // The sandbox reason is checked before the offline one. In whole-computer mode
                    // a machine that cannot sandbox this harness shows why, even when it is
                    // offline.
                    computerMode && !machine.sandboxRuns(agent.harness) -> SpaceLevelWords.cantSandbox(machine.sandboxWhy)
                    !machine.online -> "Offline"
                    else -> null
                }
                val chosen = picked?.id == machine.id
                // Offline machines stay choosable. Only whole-computer mode disables machines that
                // cannot sandbox the harness.
                val available = !computerMode || machine.sandboxRuns(agent.harness)
                ChoiceRow(machine.label, why, chosen, available) { computer = machine }
            }
        }
        // Plain agents and agents without an available folders offer get no folder list.
        if (!needsAdmin && folders != null) {
            val caption = LevelChoiceWords.pickFrom(pickedName)
            ChiefText(text = caption, style = ChiefType.small.at(13.5f), color = colors.textSecondary)
            Column(
                Modifier.fillMaxWidth()
                    .border(Tokens.Border.hairline, colors.line, RoundedCornerShape(Tokens.Radius.md))
                    .padding(horizontal = Tokens.Space.s3),
                verticalArrangement = Arrangement.Top,
            ) {
                if (rows.isEmpty()) {
                    ChiefText(
                        text = LevelChoiceWords.noneOn(pickedName),
                        style = ChiefType.small.at(13f),
                        color = colors.textMuted,
                        modifier = Modifier.padding(vertical = Tokens.Space.s3),
                    )
                }
                rows.forEachIndexed { index, folder ->
                    if (index > 0) Box(Modifier.fillMaxWidth().height(Tokens.Border.hairline).background(colors.line))
                    Row(
                        Modifier.fillMaxWidth().heightIn(min = Tokens.Size.target).padding(vertical = Tokens.Space.s2),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
                    ) {
                        ChiefIconView(ChiefIcon.FOLDER, colors.textSecondary, Tokens.Size.iconSmall)
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                            ChiefText(
                                text = folder.name,
                                style = ChiefType.ui,
                                color = if (computerMode) colors.textMuted else colors.text,
                                maxLines = 1,
                            )
                            ChiefText(
                                text = folder.shown,
                                style = ChiefType.small.at(12.2f),
                                color = colors.textMuted,
                                maxLines = 1,
                            )
                        }
                        // The switch shows off in whole-computer mode, but selected is kept, so
                        // switching back restores the earlier folders.
                        Switch(
                            checked = selected.contains(folder.path) && !computerMode,
                            onCheckedChange = { on ->
                                selected = if (on) selected + folder.path else selected - folder.path
                            },
                            modifier = Modifier.semantics { contentDescription = folder.shown },
                            enabled = !computerMode && !spaces.acting,
                            colors = SwitchDefaults.colors(
                                checkedThumbColor = colors.onAccent,
                                checkedTrackColor = colors.accent,
                            ),
                        )
                    }
                }
            }
            if (!computerMode) {
                if (!showPathBox) {
                    Box(
                        Modifier.heightIn(min = Tokens.Size.target)
                            .clickable(role = Role.Button) { showPathBox = true },
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        ChiefText(
                            text = "Add a folder by its path",
                            style = ChiefType.small.at(13.5f),
                            color = colors.accentText,
                        )
                    }
                } else {
                    Row(
                        Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
                    ) {
                        ChiefField(
                            value = typedPath,
                            onValueChange = { typedPath = it },
                            placeholder = "/home/you/projects/app",
                            modifier = Modifier.weight(1f),
                            keyboardOptions = KeyboardOptions(autoCorrectEnabled = false),
                            label = "Add a folder by its path",
                        )
                        // The early return repeats the enabled check. A rejected path changes
                        // nothing and leaves the typed text in place.
                        ChiefButton(
                            onClick = {
                                val folder = LevelChoiceWords.typed(typedPath) ?: return@ChiefButton
                                extra = extra + folder
                                selected = selected + folder.path
                                typedPath = ""
                                showPathBox = false
                            },
                            kind = ButtonKind.SECONDARY,
                            compact = true,
                            enabled = LevelChoiceWords.typed(typedPath) != null,
                        ) {
                            ChiefText(text = "Add", style = ChiefType.ui, color = Chief.colors.text)
                        }
                    }
                }
            }
        }
        if (full != null) {
            // The switch is shown only when the whole computer can run sandboxed. Otherwise the
            // user is sent to the space's access page.
            if (sandboxOnly && !needsAdmin) {
                Row(
                    Modifier.fillMaxWidth().heightIn(min = Tokens.Size.target),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        ChiefText(
                            text = "Full computer",
                            style = ChiefType.ui,
                            color = colors.text,
                        )
                        ChiefText(
                            text = "The whole computer in a sandbox, with none of your files",
                            style = ChiefType.small.at(12.2f),
                            color = colors.textMuted,
                            maxLines = 2,
                        )
                    }
                    Switch(
                        checked = computerMode,
                        // Without a folders offer the whole computer is the only choice.
                        onCheckedChange = { on -> if (on || folders != null) computerMode = on },
                        modifier = Modifier.semantics { contentDescription = "Full computer" },
                        enabled = !spaces.acting,
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = colors.onAccent,
                            checkedTrackColor = colors.accent,
                        ),
                    )
                }
            } else if (!needsAdmin) {
                Box(
                    Modifier.heightIn(min = Tokens.Size.target)
                        .clickable(role = Role.Button) { openAccess(levels.space) },
                    contentAlignment = Alignment.CenterStart,
                ) {
                    ChiefText(
                        text = "Give the whole computer on Who can ask your Chief",
                        style = ChiefType.ui.at(14f),
                        color = colors.accentText,
                    )
                }
            } else {
                // Plain agents choose between the two offers as plain rows, with no sandbox
                // condition.
                folders?.let { foldersOffer ->
                    ChoiceRow(
                        name = foldersOffer.name,
                        why = null,
                        chosen = !computerMode,
                    ) { computerMode = false }
                }
                ChoiceRow(
                    name = full.name,
                    why = null,
                    chosen = computerMode,
                ) { computerMode = true }
            }
        }
        if (!needsAdmin) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                ChiefText(
                    text = LevelChoiceWords.defaults(defaults) + " · ",
                    style = ChiefType.small.at(12.8f),
                    color = colors.textMuted,
                    modifier = Modifier.weight(1f, fill = false),
                )
                Box(
                    Modifier.heightIn(min = Tokens.Size.target)
                        .clickable(role = Role.Button) { editLimits = !editLimits },
                    contentAlignment = Alignment.CenterStart,
                ) {
                    ChiefText(
                        text = "Edit limits",
                        style = ChiefType.small.at(12.8f),
                        color = colors.accentText,
                    )
                }
            }
            if (editLimits) {
                Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
                    // Machine limits matter only for the whole computer. They are sent only while
                    // computerMode is on.
                    if (computerMode) {
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
                        ) {
                            LimitField("CPUs", cpus, { cpus = it }, number = false, modifier = Modifier.weight(1f))
                            LimitField("Memory, GB", memory, { memory = it }, number = true, modifier = Modifier.weight(1f))
                        }
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
                        ) {
                            LimitField("Minutes a run", minutes, { minutes = it }, number = false, modifier = Modifier.weight(1f))
                            LimitField("Disk, GB", disk, { disk = it }, number = true, modifier = Modifier.weight(1f))
                        }
                    }
                    RunSettings(
                        runs = runs,
                        onRuns = { runs = it },
                        asksFirst = asksFirst,
                        onAsksFirst = { asksFirst = it },
                        endsOn = setEnd,
                        onEndsOn = { setEnd = it },
                        date = ends,
                        onDate = { pickingDate = true },
                    )
                }
            }
        }
        // Only paths that still have a row are saved. They are sorted so the same selection always
        // gives the same list.
        val chosenFolders = selected.filter { path -> rows.any { it.path == path } }.sorted()
        val runCount = SpaceLevelWords.runs(runs)
        val sandboxShape = SpaceLevelWords.limits(cpus, memory, minutes, disk)
        // A computer id is sent only when this agent picks its computer. Otherwise it is null even
        // if picked is known.
        val computerId = if (picking) picked?.id else null
        val pickedComputer = picked
        // Plain agents can always go on; the others need a complete choice.
        val ready = needsAdmin || !if (mode == "folders") {
            // Folders need an available offer, a valid folder set and a run count that parses.
            // They also need a computer when one must be picked, and a date when an end is
            // switched on.
            folders == null || !SpaceLevelWords.foldersValid(chosenFolders) || runCount == null || picking && computerId == null || setEnd && ends == null
        } else {
            // The whole computer also needs sandbox-only support and limits that parse. When a
            // computer is picked, that machine must be able to sandbox this harness.
            !sandboxOnly || sandboxShape == null || runCount == null || picking && (computerId == null || pickedComputer == null || !pickedComputer.sandboxRuns(agent.harness)) || setEnd && ends == null
        }
        // The own-hands summary appears only for non-plain agents once the choice is complete.
        val words = if (needsAdmin || !ready) null else OwnHandsWords.of(
            levels.people,
            levels.name,
            agent.name,
            mode,
            pickedName,
            chosenFolders,
            runCount ?: 3,
            asksFirst,
            ends?.takeIf { setEnd }?.toString(),
            if (computerMode) sandboxShape else null,
        )
        if (words != null) {
            OwnHandsBox(words)
        }
        error?.let { ChatNote(it, NoteTone.WARN) }
        ChiefButton(
            onClick = {
                spaces.giveLevel(
                    levels,
                    agent,
                    mode,
                    needsAdmin,
                    computerId,
                    chosenFolders,
                    runCount,
                    if (computerMode) sandboxShape else null,
                    asksFirst,
                    ends?.takeIf { setEnd },
                    openFirst,
                    pickedName,
                    ownHands,
                    back,
                )
            },
            kind = ButtonKind.PRIMARY,
            wide = true,
            enabled = ready && !spaces.acting,
            modifier = Modifier.semantics { contentDescription = agent.name },
        ) {
            ChiefText(text = "Save", style = ChiefType.ui, color = Chief.colors.onAccent)
        }
    }
    if (pickingDate) {
        // The picker works in milliseconds at UTC midnight. Converting through UTC both ways keeps
        // the chosen day from shifting with the device time zone.
        val initial = ends?.atStartOfDay(ZoneOffset.UTC)?.toInstant()?.toEpochMilli()
        val picker = rememberDatePickerState(initialSelectedDateMillis = initial)
        DatePickerDialog(
            onDismissRequest = { pickingDate = false },
            confirmButton = {
                ChiefButton(
                    onClick = {
                        ends = picker.selectedDateMillis?.let { picked ->
                            Instant.ofEpochMilli(picked).atZone(ZoneOffset.UTC).toLocalDate()
                        }
                        pickingDate = false
                    },
                    kind = ButtonKind.PRIMARY,
                    compact = true,
                ) {
                    ChiefText(text = "Use this date", style = ChiefType.ui, color = Chief.colors.onAccent)
                }
            },
        ) {
            DatePicker(state = picker)
        }
    }
}
