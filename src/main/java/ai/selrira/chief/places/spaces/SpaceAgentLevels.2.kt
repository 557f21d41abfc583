package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpacePeople
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.RadioButton
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.chat.ChatNote
import ai.selrira.chief.places.chat.ChatProgress
import ai.selrira.chief.places.chat.NoteTone
import ai.selrira.chief.shell.LocalOpenAccess
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.HeldAllows
import ai.selrira.chief.theme.Tokens
import ai.selrira.chief.theme.AllowedLine
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.isActive

// Steps for adding an agent to a space or changing the level it runs at there.
@Composable
fun SpaceLevelSteps(
    spaces: SpacesModel,
    space: String,
    here: SpacePeople,
    query: String,
    start: SpaceLevelStart?,
    compact: Boolean = false,
) {
    // The people list must belong to this same space, because its bring list and level lines are
    // read against the agents loaded for it.
    pre(space.isNotBlank() && here.spaceId == space) { "SpaceLevelSteps needs the space it is shown in" }
    val ink = Chief.colors
    val openAccess = LocalOpenAccess.current
    // This is keyed on space, so switching spaces clears the flag and shows the progress text
    // again until the new load ends.
    var unreadable by remember(space) { mutableStateOf(false) }
    LaunchedEffect(space) {
        var ok = false
        try {
            ok = spaces.loadLevels(space)
        } finally {
            // A failed or thrown load counts as unreadable, unless the effect was cancelled.
            if (isActive) unreadable = !ok
        }
    }
    val levels = spaces.levels[space]
    var agentTag by remember(space, start) { mutableStateOf(start?.agent) }
    var levelId by remember(space, start) { mutableStateOf(start?.level) }
    var computer by remember(space, start) { mutableStateOf<String?>(null) }
    var folders by remember(space, start) { mutableStateOf("") }
    var runs by remember(space, start) { mutableStateOf("3") }
    // This is keyed on the agent, on start and on whether levels have loaded, not on the levels
    // themselves. Picking another agent, or the first load finishing, resets it to that agent's
    // default. A later reload leaves the user's choice alone.
    var asksFirst by remember(agentTag, start, space, levels != null) {
        mutableStateOf(levels != null && levels.asksFirstFor(agentTag))
    }
    var untilOn by remember(space, start) { mutableStateOf(false) }
    var until by remember(space, start) { mutableStateOf<LocalDate?>(null) }
    var mode by remember(space, start) { mutableStateOf<String?>(null) }
    var cpus by remember(space, start) { mutableStateOf<String?>(null) }
    var memory by remember(space, start) { mutableStateOf<String?>(null) }
    var minutes by remember(space, start) { mutableStateOf<String?>(null) }
    var disk by remember(start, space) { mutableStateOf<String?>(null) }
    // This is not keyed, so an open date dialog stays open across a change of space or start.
    var pickingDate by remember { mutableStateOf(false) }
    // The ask and the error are keyed on space only, so a new start keeps any open ask and the
    // last error.
    var ask by remember(space) { mutableStateOf<OwnHandsAsk?>(null) }
    var error by remember(space) { mutableStateOf<String?>(null) }
    val openOwnHands = rememberOwnHands { error = it }
    // While loading, the progress text shows. After a failed load nothing is drawn, not even the
    // steps.
    if (levels == null) {
        if (!unreadable) ChatProgress("Reading your agents…")
        return
    }
    // An open ask replaces the whole steps view, with any error from opening it shown above.
    ask?.let { made ->
        error?.let { ChatNote(it, NoteTone.WARN) }
        OwnHandsInPlace(
            made.words,
            { ask = null },
            { openOwnHands(made) },
        )
        return
    }
    // Steps are read at 0, 1 and 2, so there must be at least three.
    val steps = levels.steps
    val chosen = agentTag?.let { levels.agent(it) }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(Tokens.Space.S3)) {
        if (!compact) {
            StepHeading(SpaceLevelWords.step(1, steps[0]))
            // Agents not yet here come first, and each part keeps its order: [A here, B, C here]
            // becomes [B, A, C].
            val ranked = (levels.agents.filter { !it.here } + levels.agents.filter { it.here })
            val shown = SpaceLevelWords.matching(ranked, query)
            if (shown.isEmpty() && query.isNotBlank()) ChiefText(
                text = "None of your agents match.", style = ChiefType.small, color = ink.textSecondary,
            )
            // Computer groups are only offered when there is no search, so an empty "On …" group
            // only appears then.
            val computers = if (query.isBlank()) levels.computers.map { it.label } else emptyList()
            for ((heading, rows) in SpaceLevelWords.groups(shown, computers)) {
                ChiefText(heading, ChiefType.uiStrong.at(13f), ink.textSecondary)
                if (rows.isEmpty() && heading.startsWith("On ")) {
                    ChiefText(
                        SpaceLevelWords.nothingOn(heading.removePrefix("On ")),
                        ChiefType.small.at(13f),
                        ink.textMuted,
                    )
                }
                for (agent in rows) {
                    val session = agent.session
                    // An unnamed session gets a naming row instead of a choice. Picking through it
                    // sets only the agent and clears the level, keeping computer, mode and error.
                    if (session != null && !session.named) {
                        NameItRow(
                            spaces,
                            space,
                            agent,
                            session,
                            {
                                agentTag = agent.agent
                                levelId = null
                            },
                        )
                        continue
                    }
                    val chosenRow = chosen?.agent == agent.agent
                    Row(
                        Modifier.fillMaxWidth().heightIn(min = Tokens.Size.Target).clickable(role = Role.RadioButton) {
                            agentTag = agent.agent
                            levelId = null
                            computer = null
                            mode = null
                            error = null
                        },
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.S2),
                    ) {
                        // The row handles the click, so the button takes none and there is one
                        // target for touch and accessibility.
                        RadioButton(selected = chosenRow, onClick = null, colors = RadioButtonDefaults.colors(selectedColor = ink.accent))
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                            FlowRow(
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalArrangement = Arrangement.spacedBy(4.dp),
                            ) {
                                ChiefText(agent.name, ChiefType.ui, ink.text)
                            }
                            val line = agent.session?.let { SpaceLevelWords.sessionLine(agent, it) }
                                ?: SpaceLevelWords.line(agent, here)
                            ChiefText(line, ChiefType.small.at(13f), ink.textMuted)
                            val note = here.bring.firstOrNull {
                                it.agent.equals(agent.agent, ignoreCase = true)
                            }?.let(AddAgentWords::warned)
                            note?.let { ChiefText(it, ChiefType.small.at(13f), ink.textMuted) }
                        }
                    }
                }
            }
        } else if (chosen != null) {
            ChiefText(chosen.name, ChiefType.heading.at(17f), ink.text)
        }
        if (chosen != null) {
            StepHeading(SpaceLevelWords.step(2, steps[1]))
            val mine = chosen.offer("full_computer")
            // The mode is the user's pick, then the default from the agent's full_computer offer,
            // then "sandboxed".
            val mood = mode ?: mine?.let(SpaceLevelWords::defaultMode) ?: "sandboxed"
            for (option in chosen.offers) {
                val on = option.level == levelId
                LevelCard(option, on, {
                    levelId = option.level
                    error = null
                })
                // Modes only show under full_computer when it is both selected and available.
                if (option.level == "full_computer" && levelId == "full_computer" && option.available) {
                    for (kind in option.modes) {
                        val onMode = mood == kind.mode
                        // Only the "whole" mode carries the full computer warning.
                        val warned = levels.fullComputer?.warning.takeIf { kind.mode == "whole" }
                        ModeRow(kind, onMode, warned, {
                            mode = kind.mode
                            error = null
                        })
                    }
                }
            }
            // With no full_computer offer, the card sends the user to the access settings instead.
            if (mine == null) {
                levels.fullComputer?.let { card ->
                    FullComputerCard(card, { openAccess(space) })
                }
            }
            val inBox = levelId == "full_computer" && mood == "sandboxed" && !chosen.plain
            // The target is null when the agent picks no computer. Outside the sandbox it is the
            // user's pick, else the first online computer. Inside it is the user's pick if it can
            // run this harness, else the first online one that can, else any one that can, even
            // offline.
            val target = when {
                !chosen.pickComputer -> null
                !inBox -> computer ?: levels.computers
                    .firstOrNull { it.online }?.id
                else -> levels.computers.firstOrNull {
                    it.id == computer && it.sandboxRuns(chosen.harness)
                }?.id ?: levels.computers
                    .firstOrNull { it.sandboxRuns(chosen.harness) && it.online }?.id
                    ?: levels.computers.firstOrNull { it.sandboxRuns(chosen.harness) }?.id
            }
            val defaults = levels.sandboxDefaults
            // Limits stay text and fall back to the sandbox defaults until edited.
            val limitCpus = cpus ?: defaults.cpus.toString()
            val limitMemory = memory ?: SpaceLevelWords.number(defaults.memoryGb)
            val limitMinutes = minutes ?: defaults.minutes.toString()
            val limitDisk = disk ?: SpaceLevelWords.number(defaults.diskGb)
            StepHeading(SpaceLevelWords.step(3, steps[2]))
            when {
                chosen.plain -> ChiefText(
                    text = "Until you stop it.",
                    style = ChiefType.small.at(13.5f),
                    color = ink.textSecondary,
                )
                levelId == "folders" -> FolderSettings(
                    chosen,
                    levels,
                    target,
                    { computer = it },
                    folders,
                    { folders = it },
                    runs,
                    { runs = it },
                    asksFirst,
                    { asksFirst = it },
                    untilOn,
                    { untilOn = it },
                    until,
                    { pickingDate = true },
                )
                levelId == "full_computer" && !inBox -> {
                    val note = levels.fullComputer?.warning?.takeIf(String::isNotEmpty)
                    if (note != null) ChiefText(note, ChiefType.small.at(13f), ink.warning)
                    Box(
                        Modifier.heightIn(min = Tokens.Size.Target).clickable(role = Role.Button) { openAccess(space) },
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        ChiefText(
                            "Give the whole computer on Who can ask your Chief",
                            ChiefType.ui.at(14f),
                            ink.accentText,
                        )
                    }
                }
                inBox -> SandboxSettings(
                    chosen,
                    levels,
                    target,
                    { computer = it },
                    limitCpus,
                    { cpus = it },
                    limitMemory,
                    { memory = it },
                    limitMinutes,
                    { minutes = it },
                    limitDisk,
                    { disk = it },
                    runs,
                    { runs = it },
                    asksFirst,
                    { asksFirst = it },
                    untilOn,
                    { untilOn = it },
                    until,
                    { pickingDate = true },
                )
                else -> ChiefText(
                    text = "Until you stop it.",
                    style = ChiefType.small.at(13.5f),
                    color = ink.textSecondary,
                )
            }
            val offered = levelId?.let { chosen.offer(it) }
            val folderList = SpaceLevelWords.folders(folders)
            val runCount = SpaceLevelWords.runs(runs)
            val limits = SpaceLevelWords.limits(limitCpus, limitMemory, limitMinutes, limitDisk)
            // Nothing is ready without an available offer. Full computer is only ready in the
            // sandbox, with valid limits and runs, a computer when one must be picked, and a date
            // when an end is on.
            val ready = when {
                offered == null || !offered.available -> false
                chosen.plain -> true
                levelId == "folders" -> SpaceLevelWords.foldersValid(folderList) && runCount != null &&
                    !(chosen.pickComputer && target == null) && !(untilOn && until == null)
                levelId == "full_computer" -> inBox && offered.mode("sandboxed")?.available == true &&
                    limits != null && runCount != null &&
                    !(chosen.pickComputer && target == null) && !(untilOn && until == null)
                else -> true
            }
            // Already at this level, and nothing more to set for it.
            val sameLevel = chosen.here && chosen.level?.level == levelId &&
                (chosen.plain || !SpaceLevelWords.opensAdd(levelId ?: "here"))
            error?.let { ChatNote(it, NoteTone.WARN) }
            // A held entry for this agent in this space replaces the button until it takes effect.
            val allowed = HeldAllows.entry(levelHeldKey(space, chosen.agent))
            if (allowed != null) {
                AllowedLine(allowed.effectiveAtMs, { })
            } else if (!(levelId == "full_computer" && !inBox && !chosen.plain)) {
                ChiefButton(
                    onClick = { spaces.add(space, chosen.agent, target) },
                    kind = ButtonKind.PRIMARY,
                    true,
                    enabled = ready && !sameLevel && !spaces.acting,
                    modifier = Modifier.semantics { },
                ) { ButtonText(if (chosen.here) "Change level" else "Add") }
            }
        }
    }
    // The dialog sits outside the column and is shown over the steps.
    if (pickingDate) {
        // Dates go through midnight UTC both ways, so the chosen day comes back unchanged whatever
        // the device time zone.
        val dateState = rememberDatePickerState(
            until?.atStartOfDay(ZoneOffset.UTC)?.toInstant()?.toEpochMilli(),
        )
        DatePickerDialog(
            onDismissRequest = { pickingDate = false },
            confirmButton = {
                ChiefButton({
                    // Confirming with no day selected clears the end date.
                    until = dateState.selectedDateMillis?.let {
                        Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate()
                    }
                    pickingDate = false
                }, ButtonKind.PRIMARY, true) { ButtonText("OK") }
            },
        ) { DatePicker(state = dateState) }
    }
}
