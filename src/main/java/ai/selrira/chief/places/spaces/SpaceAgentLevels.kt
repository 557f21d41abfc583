/*
 * Builds the Compose screen for adding an agent to a space or changing the level it runs at there,
 * along with that level's settings and the device unlock that guards a raise. SpaceLevelSteps
 * drives it. It loads the space's levels through SpacesModel, keeps every draft choice in
 * remembered state, and renders three steps before a single send button: pick an agent, pick a
 * level (and, for full computer, a mode), then fill in FolderSettings, SandboxSettings or plain
 * text. Sending builds a SpaceLevelChange for spaces.add. A raise to folders or full computer
 * first replaces the whole screen with OwnHandsInPlace, whose allow button goes through
 * rememberOwnHands. That unlock uses biometricUnlock from Android 10 on and the confirm-credential
 * screen below it. The change runs only after a success, and any refusal text goes into the
 * screen's error state.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceLevelChange
import ai.selrira.chief.client.places.SpaceFullComputer
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ai.selrira.chief.client.places.SpacePeople
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.RadioButton
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.chat.ChatNote
import ai.selrira.chief.places.chat.ChatProgress
import ai.selrira.chief.places.chat.NoteTone
import ai.selrira.chief.shell.LocalOpenAccess
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.HeldAllows
import ai.selrira.chief.theme.AllowedLine
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.isActive
import ai.selrira.chief.client.places.SpaceAgentChoice
import ai.selrira.chief.client.places.SpaceAgentLevels
import ai.selrira.chief.guard.rememberLauncherForActivityResult
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.Tokens.Size
import ai.selrira.chief.theme.Tokens.Space
import android.app.Activity
import android.app.KeyguardManager
import android.content.ActivityNotFoundException
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.platform.LocalContext
import ai.selrira.chief.client.places.SpaceLevelOffer
import androidx.compose.foundation.background
import androidx.compose.ui.text.input.KeyboardType
import ai.selrira.chief.client.places.SpaceFullMode
import ai.selrira.chief.client.places.SpaceSessionFacts
import ai.selrira.chief.guard.KeyboardActions
import ai.selrira.chief.guard.rememberCoroutineScope
import androidx.compose.ui.text.input.ImeAction
import kotlinx.coroutines.launch
import ai.selrira.chief.guard.Switch
import ai.selrira.chief.theme.Tokens.Radius
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.SwitchDefaults
import androidx.compose.ui.semantics.contentDescription
import ai.selrira.chief.client.places.SpaceLevelComputer
import ai.selrira.chief.contract.Boundary
import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import androidx.compose.ui.semantics.heading

/**
 * The full computer card: the computer's name, its description, an optional warning, and a tap target
 * that hands off to [onTap].
 */
@Composable
fun FullComputerCard(computer: SpaceFullComputer, onTap: () -> Unit) {
    // The card itself is not clickable; only the bottom row hands off to onTap, and the computer's
    // name is drawn in the muted colour rather than the main text colour.
    val colors = Chief.colors
    val shape = RoundedCornerShape(Tokens.Radius.md)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(Tokens.Border.hairline, colors.line, shape)
            .padding(Tokens.Space.s3),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        ChiefText(computer.name, ChiefType.uiStrong.at(14.5f), colors.textMuted)
        // The description line is skipped when empty, so a computer with no words shows just its
        // name, any warning and the tap row.
        if (computer.words.isNotEmpty()) {
            ChiefText(
                computer.words,
                ChiefType.small.at(13f),
                colors.textMuted,
            )
        }
        // The service's own warning, verbatim. Only rendered when it says something.
        if (computer.warning.isNotEmpty()) {
            ChiefText(
                computer.warning,
                ChiefType.small.at(13f),
                colors.warning,
            )
        }
        // The tap row keeps at least Tokens.Size.target height and a Button role, so it stays a
        // usable touch and accessibility target even with one line of text.
        Box(
            modifier = Modifier
                .heightIn(min = Tokens.Size.target)
                .clickable(role = Role.Button, onClick = onTap),
            contentAlignment = Alignment.CenterStart,
        ) {
            ChiefText(
                "Give full computer access on Who can ask your Chief",
                ChiefType.ui.at(14f),
                colors.accentText,
            )
        }
    }
}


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
    // Both checks must hold: a blank space id or a roster that belongs to another space fails the
    // pre contract, since every lookup below is keyed by this one space id.
    pre(space.isNotBlank() && here.spaceId == space) { "SpaceLevelSteps needs the space it is shown in" }
    val ink = Chief.colors
    val openAccess = LocalOpenAccess.current
    // Keyed on space, so moving to another space clears an earlier failed read before the new
    // space's load reports.
    var unreadable by remember(space) { mutableStateOf(false) }
    // The load's only output used here is success or failure; the levels themselves are read from
    // spaces.levels below.
    LaunchedEffect(space) {
        var ok = false
        // ok starts false, so a throw from loadLevels reaches the finally as a failure; there is
        // no catch, so the exception still propagates after unreadable is set.
        try {
            ok = spaces.loadLevels(space)
        } finally {
            // A failed or thrown load counts as unreadable, unless the effect was cancelled.
            if (isActive) unreadable = !ok
        }
    }
    // Null until the load has filled SpacesModel's map for this space; everything past the early
    // return below relies on it being present.
    val levels = spaces.levels[space]
    // The draft choices are keyed on space and start, so opening the steps with a new start seeds
    // the agent and level from it and resets every other field; runs starts as the text "3".
    var agentTag by remember(space, start) { mutableStateOf(start?.agent) }
    var levelId by remember(space, start) { mutableStateOf(start?.level) }
    var computer by remember(space, start) { mutableStateOf<String?>(null) }
    var folders by remember(space, start) { mutableStateOf("") }
    var runs by remember(space, start) { mutableStateOf("3") }
    // Also keyed on agentTag and on whether levels have loaded, so it is reseeded from
    // levels.asksFirstFor whenever another agent is picked or the levels arrive; before loading it
    // is false, and a toggle made for one agent is lost on switching.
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
    // Not keyed, so an open date picker survives a change of space or start.
    var pickingDate by remember { mutableStateOf(false) }
    // ask and error reset only with the space, so a pending confirmation and its warning stay up
    // when start changes.
    var ask by remember(space) { mutableStateOf<OwnHandsAsk?>(null) }
    var error by remember(space) { mutableStateOf<String?>(null) }
    // Unlock problems land in error; each attempt first passes null to clear an earlier message.
    val openOwnHands = rememberOwnHands { error = it }
    // While loading, a progress line shows; once the load has failed, nothing is drawn at all. The
    // date dialog at the end is skipped too, because this returns first.
    if (levels == null) {
        if (!unreadable) ChatProgress("Reading your agents…")
        return
    }
    // A set ask replaces the steps with the confirmation. Back drops it; allow asks for the unlock
    // and, only on success, applies the change and clears ask. On a refusal ask stays set, so the
    // confirmation remains with the warning above it.
    ask?.let { made ->
        error?.let { ChatNote(it, NoteTone.WARN) }
        OwnHandsInPlace(
            made.words,
            { ask = null },
            { openOwnHands(made.reason) { made.apply(); ask = null } },
        )
        return
    }
    // steps[0], steps[1] and steps[2] are read below, so the loaded levels need at least three
    // step labels.
    val steps = levels.steps
    // Null when no agent is picked or when levels.agent finds no match for the tag, which hides
    // steps 2 and 3 and the send button.
    val chosen = agentTag?.let { levels.agent(it) }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(Tokens.Space.S3)) {
        // Compact mode skips the whole agent list and shows only the picked agent's name as a
        // heading.
        if (!compact) {
            StepHeading(SpaceLevelWords.step(1, steps[0]))
            // Agents not yet in the space come first, then those already here, each half keeping
            // its order: [A here, B, C here] becomes [B, A, C].
            val ranked = (levels.agents.filter { !it.here } + levels.agents.filter { it.here })
            val shown = SpaceLevelWords.matching(ranked, query)
            // The no-match note appears only for a typed query; an empty list under a blank query
            // shows nothing.
            if (shown.isEmpty() && query.isNotBlank()) ChiefText(
                text = "None of your agents match.", style = ChiefType.small, color = ink.textSecondary,
            )
            // Computer labels are handed to SpaceLevelWords.groups only while the query is blank;
            // a search passes an empty list.
            val computers = if (query.isBlank()) levels.computers.map { it.label } else emptyList()
            for ((heading, rows) in SpaceLevelWords.groups(shown, computers)) {
                ChiefText(heading, ChiefType.uiStrong.at(13f), ink.textSecondary)
                // An empty group whose heading begins "On " gets a nothing-on note built from the
                // rest of the heading, so "On Studio" passes "Studio" to nothingOn.
                if (rows.isEmpty() && heading.startsWith("On ")) {
                    ChiefText(
                        SpaceLevelWords.nothingOn(heading.removePrefix("On ")),
                        ChiefType.small.at(13f),
                        ink.textMuted,
                    )
                }
                for (agent in rows) {
                    val session = agent.session
                    // A session with no name yet gets NameItRow instead of a radio row, and that
                    // agent becomes picked only after a rename succeeds.
                    if (session != null && !session.named) {
                        NameItRow(
                            spaces,
                            space,
                            agent,
                            session,
                            {
                                // After a rename the agent is picked and its level cleared; unlike
                                // a radio tap, computer, mode and error are left as they were.
                                agentTag = agent.agent
                                levelId = null
                            },
                        )
                        continue
                    }
                    // Rows are compared by agent tag, so the radio reflects the pick even when the
                    // row objects are rebuilt.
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
                        // onClick is null so the whole row, not just the small radio, takes the
                        // tap and carries the RadioButton role.
                        RadioButton(selected = chosenRow, onClick = null, colors = RadioButtonDefaults.colors(selectedColor = ink.accent))
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                            FlowRow(
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalArrangement = Arrangement.spacedBy(4.dp),
                            ) {
                                ChiefText(agent.name, ChiefType.ui, ink.text)
                            }
                            // An agent with a session shows its session line; others get a line
                            // built against the space's roster.
                            val line = agent.session?.let { SpaceLevelWords.sessionLine(agent, it) }
                                ?: SpaceLevelWords.line(agent, here)
                            ChiefText(line, ChiefType.small.at(13f), ink.textMuted)
                            // The first entry in here.bring whose agent matches this tag, ignoring
                            // case, adds its warned note under the row.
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
        // Steps 2 and 3 and the send button appear only once the picked tag resolves to an agent.
        if (chosen != null) {
            StepHeading(SpaceLevelWords.step(2, steps[1]))
            // The agent's own full_computer offer, or null when it has none; that null both drops
            // the offer's default mode and shows the access card below.
            val mine = chosen.offer("full_computer")
            // An explicit mode wins, then the offer's default, then "sandboxed": with no mode
            // picked and no full_computer offer, mood is "sandboxed".
            val mood = mode ?: mine?.let(SpaceLevelWords::defaultMode) ?: "sandboxed"
            for (option in chosen.offers) {
                val on = option.level == levelId
                LevelCard(option, on, {
                    levelId = option.level
                    error = null
                })
                // Mode rows are nested under the full computer card only while that card is both
                // selected and available.
                if (option.level == "full_computer" && levelId == "full_computer" && option.available) {
                    for (kind in option.modes) {
                        val onMode = mood == kind.mode
                        // Only the "whole" mode row carries the full computer warning; every other
                        // mode row gets null.
                        val warned = levels.fullComputer?.warning.takeIf { kind.mode == "whole" }
                        ModeRow(kind, onMode, warned, {
                            mode = kind.mode
                            error = null
                        })
                    }
                }
            }
            // An agent with no full computer offer gets instead the card that opens the access
            // settings for this space.
            if (mine == null) {
                levels.fullComputer?.let { card ->
                    FullComputerCard(card, { openAccess(space) })
                }
            }
            // True only for a sandboxed full computer run on an agent that is not plain; that case
            // alone shows SandboxSettings and can pass the full computer ready check.
            val inBox = levelId == "full_computer" && mood == "sandboxed" && !chosen.plain
            // Picks the computer sent with the change; agents that don't pick a computer send
            // null.
            val target = when {
                !chosen.pickComputer -> null
                // Outside the sandbox the user's pick is taken as is, otherwise the first online
                // computer, or null if none is online.
                !inBox -> computer ?: levels.computers
                    .firstOrNull { it.online }?.id
                else -> levels.computers.firstOrNull {
                    it.id == computer && it.sandboxRuns(chosen.harness)
                }?.id ?: levels.computers
                    .firstOrNull { it.sandboxRuns(chosen.harness) && it.online }?.id
                    ?: levels.computers.firstOrNull { it.sandboxRuns(chosen.harness) }?.id
            }
            // Each limit shows the service default until the user edits it; after that the typed
            // text is used, valid or not.
            val defaults = levels.sandboxDefaults
            val limitCpus = cpus ?: defaults.cpus.toString()
            val limitMemory = memory ?: SpaceLevelWords.number(defaults.memoryGb)
            val limitMinutes = minutes ?: defaults.minutes.toString()
            val limitDisk = disk ?: SpaceLevelWords.number(defaults.diskGb)
            StepHeading(SpaceLevelWords.step(3, steps[2]))
            // Step 3 shows plain text for plain agents and when no level is picked, folder
            // settings for folders, only a link for a whole-computer run, and sandbox settings
            // inside the box.
            when {
                chosen.plain -> ChiefText(
                    text = "Until you stop it.",
                    style = ChiefType.small.at(13.5f),
                    color = ink.textSecondary,
                )
                // FolderSettings is given the derived target, so a fallback computer already looks
                // selected before the user taps one.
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
                // Whole-computer access is not set in this screen: only a non-empty warning and a
                // link to the access settings show, and the send button below is hidden.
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
                // setComputer receives the whole computer, and only its id is stored.
                inBox -> SandboxSettings(
                    chosen,
                    levels,
                    target,
                    { computer = it.id },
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
            // The offer for the picked level, null when none is picked or the agent has no such
            // offer, which keeps ready false.
            val offered = levelId?.let { chosen.offer(it) }
            val folderList = SpaceLevelWords.folders(folders)
            // ready treats a null from runs or limits as input that cannot be sent.
            val runCount = SpaceLevelWords.runs(runs)
            val limits = SpaceLevelWords.limits(limitCpus, limitMemory, limitMinutes, limitDisk)
            // A missing or unavailable offer never passes, and a plain agent passes as soon as its
            // offer is available. Folders needs valid folders, a readable run count, a target when
            // the agent picks computers and a date when dated. Full computer passes only in the
            // sandbox, with that mode available and readable limits. Other levels pass once
            // available.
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
            // While an allow is held for this agent in this space, its line replaces the send
            // button.
            val allowed = HeldAllows.entry(levelHeldKey(space, chosen.agent))
            if (allowed != null) {
                AllowedLine(allowed.effectiveAtMs, { })
            } else if (!(levelId == "full_computer" && !inBox && !chosen.plain)) {
                // On tap, a missing level falls back to "here", and only a non-plain folders or
                // full computer change carries settings; any other change sends null for computer,
                // folders, runs, asks-first, date and limits. A raise to one of those sets ask and
                // waits for the unlock. A lowering, as judged by SpaceLevelWords.lower, or a
                // change without settings runs give at once. The ask's wording uses 3 runs when
                // the run text can't be read.
                ChiefButton(
                    onClick = {
                        val level = levelId ?: "here"
                        val sets = !chosen.plain && (level == "folders" || level == "full_computer")
                        val give = {
                            spaces.add(
                                SpaceLevelChange(
                                    space, chosen.agent, level,
                                    computer = target.takeIf { sets },
                                    folders = folderList.takeIf { sets && level == "folders" },
                                    runsPerHour = runCount.takeIf { sets },
                                    asksFirst = asksFirst.takeIf { sets },
                                    until = until.takeIf { sets && untilOn }?.toString(),
                                    sandbox = limits.takeIf { sets && level == "full_computer" },
                                ),
                            )
                        }
                        // Raising to Folders or Full computer first shows the ask in place; allowing it
                        // asks for the device unlock, and only then is the change sent.
                        val on = levels.computers.firstOrNull { it.id == target }?.label
                            ?: chosen.computer ?: "The computer it runs on"
                        if (sets && !SpaceLevelWords.lower(chosen.level?.level, level)) ask = OwnHandsAsk(
                            OwnHandsWords.of(
                                levels.people, levels.name, chosen.name, level, on, folderList, runCount ?: 3,
                                asksFirst, until.takeIf { untilOn }?.toString(), limits.takeIf { level == "full_computer" },
                            ),
                            if (level == "full_computer") SpaceLevelWords.sandboxReason(chosen.name, on, levels.name)
                            else SpaceLevelWords.unlockReason(chosen.name, offered?.name ?: level, levels.name),
                            give,
                        ) else give()
                    },
                    kind = ButtonKind.PRIMARY,
                    true,
                    enabled = ready && !sameLevel && !spaces.acting,
                    modifier = Modifier.semantics { },
                ) { ButtonText(if (chosen.here) "Change level" else "Add") }
            }
        }
    }
    // The date dialog sits outside the column so it opens over the steps; it is reached only when
    // levels are loaded and no ask is shown.
    if (pickingDate) {
        // The picker works in UTC millis, so the date goes in at UTC start of day and comes back
        // through UTC, landing on the same calendar day both ways.
        val dateState = rememberDatePickerState(
            until?.atStartOfDay(ZoneOffset.UTC)?.toInstant()?.toEpochMilli(),
        )
        DatePickerDialog(
            onDismissRequest = { pickingDate = false },
            confirmButton = {
                ChiefButton({
                    // Confirming with nothing selected clears until, which keeps ready false while
                    // "Until a date" is on; dismissing leaves the earlier date.
                    until = dateState.selectedDateMillis?.let {
                        Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate()
                    }
                    pickingDate = false
                }, ButtonKind.PRIMARY, true) { ButtonText("OK") }
            },
        ) { DatePicker(state = dateState) }
    }
}

// Returns an action that asks for the device unlock and runs `then` only once it succeeds; a refusal
// or failure goes to `problem`, and nothing changes.
@Composable
internal fun rememberOwnHands(
    problem: (String?) -> Unit,
): (reason: String, then: () -> Unit) -> Unit {
    // The context supplies the keyguard service and owns the biometric prompt.
    val context = LocalContext.current
    // Holds one action at a time, for the credential screen below Android 10.
    val pending = remember { mutableStateOf<(() -> Unit)?>(null) }
    // Only the pre-Android 10 path launches this, and its result goes to ownHandsResult.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { ownHandsResult(problem, pending, it) }
    // The returned action is rebuilt only when problem, context or launcher changes.
    return remember(problem, context, launcher) {
        { reason: String, then: () -> Unit -> ownHandsUnlock(problem, context, launcher, pending, reason, then) }
    }
}

/**
 * Takes and clears pending before acting, so each launch runs its action at most once; an OK
 * result with nothing pending still reports the refusal.
 */
private fun ownHandsResult(problem: (String?) -> Unit, pending: MutableState<(() -> Unit)?>, res: ActivityResult) {
    // A dismissed or failed prompt forgets the pending action and leaves an explanation.
    val then = pending.value
    pending.value = null
    if (res.resultCode == Activity.RESULT_OK && then != null) then() else problem("The level was not changed. Unlocking was cancelled or failed.")
}
/**
 * Clears any earlier message first. From Android 10 on, a secure lock screen is required and
 * biometricUnlock receives then directly, without pending. Below that, pending is set just before
 * launching the credential screen, and cleared if the launch throws, so a later result can't run
 * an action from a failed attempt.
 */
private fun ownHandsUnlock(problem: (String?) -> Unit, context: Context, launcher: ManagedActivityResultLauncher<Intent, ActivityResult>, pending: MutableState<(() -> Unit)?>, reason: String, then: () -> Unit) {
    // Asks for the device unlock; `then` runs only after it succeeds.
    problem(null)
    // A null keyguard service or a device with no secure lock ends in the screen-lock message
    // without any prompt.
    val keyguard = context.getSystemService(KeyguardManager::class.java)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        if (keyguard != null && keyguard.isDeviceSecure) biometricUnlock(context, reason, then, problem)
        else problem("Set a device screen lock to give this level. The level was not changed.")
    } else {
        @Suppress("DEPRECATION") // below Android 10 only
        try {
            // No intent is made without a secure lock, which leads to the screen-lock message.
            val intent = if (keyguard != null && keyguard.isDeviceSecure) keyguard.createConfirmDeviceCredentialIntent(reason, null) else null
            if (intent != null) { pending.value = then; launcher.launch(intent) } else problem("Set a device screen lock to give this level. The level was not changed.")
        } catch (cause: ActivityNotFoundException) {
            pending.value = null
            problem("Device authentication is unavailable. The level was not changed.")
        } catch (cause: SecurityException) {
            pending.value = null
            problem("Device authentication is unavailable. The level was not changed.")
        }
    }
}

@Composable
internal fun ChoiceRow(
    words: String,
    sub: String?,
    on: Boolean,
    enabled: Boolean = true,
    choose: () -> Unit,
) {
    val p = Chief.colors
    // The whole row carries the click and the RadioButton role; when disabled it ignores taps and
    // dims its text.
    Row(
        Modifier.fillMaxWidth()
            .heightIn(min = Size.target)
            .clickable(enabled, role = Role.RadioButton, onClick = choose),
        horizontalArrangement = Arrangement.spacedBy(Space.s2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(
            selected = on,
            onClick = null,
            enabled = enabled,
            colors = RadioButtonDefaults.colors(selectedColor = p.accent),
        )
        // The weight gives the label the free width, so sub, when given, sits at the row's end.
        ChiefText(
            words,
            ChiefType.ui,
            if (enabled) p.text else p.textMuted,
            Modifier.weight(1f),
        )
        sub?.let { ChiefText(it, ChiefType.small.at(13f), p.textMuted) }
    }
}

@Composable
internal fun FolderSettings(
    agent: SpaceAgentChoice,
    levels: SpaceAgentLevels,
    computerId: String?,
    setComputer: (String) -> Unit,
    folders: String,
    setFolders: (String) -> Unit,
    runs: String,
    setRuns: (String) -> Unit,
    asksFirst: Boolean,
    setAsksFirst: (Boolean) -> Unit,
    dated: Boolean,
    setDated: (Boolean) -> Unit,
    until: LocalDate?,
    pickDate: () -> Unit,
) {
    val p = Chief.colors
    Column(verticalArrangement = Arrangement.spacedBy(Space.s2)) {
        SpaceSectionLabel("Computer", true)
        // Agents that pick a computer list every known computer, offline ones included with an
        // "Offline" note; others show their fixed computer or a generic label.
        if (agent.pickComputer) {
            if (levels.computers.isEmpty()) {
                ChiefText(
                    "None of your computers can take work yet.",
                    ChiefType.small.at(13f),
                    p.textSecondary,
                )
            }
            // A row is on when its id equals computerId, the caller's derived target, not only a
            // computer the user tapped.
            levels.computers.forEach { computer ->
                ChoiceRow(
                    words = computer.label,
                    sub = "Offline".takeUnless { computer.online },
                    on = computerId == computer.id,
                    choose = { setComputer(computer.id) },
                )
            }
        } else {
            val computer = agent.computer
            ChiefText(
                computer ?: "The computer it runs on",
                ChiefType.ui.at(14f),
                p.text,
            )
        }
        // The harness line shows only when the agent names a harness.
        agent.harness?.let { ChiefText(SpaceLevelWords.runsOn(it), ChiefType.small.at(13f), p.textSecondary) }

        SpaceSectionLabel("Folders")
        // Multi-line with autocorrect off, one absolute path per line; parsing and checking happen
        // in the caller.
        ChiefField(
            folders, setFolders,
            placeholder = "One absolute path per line",
            modifier = Modifier.fillMaxWidth().heightIn(min = 88.dp),
            singleLine = false,
            keyboardOptions = KeyboardOptions(autoCorrectEnabled = false),
            label = "Folders",
        )

        // Run count, asks-first and the until date use the same controls as the sandbox settings.
        RunSettings(
            runs, setRuns,
            asksFirst, setAsksFirst,
            dated, setDated,
            until, pickDate,
        )
    }
}

/** One selectable agent-level card. Unavailable offers stay visible but disabled. */
@Composable
fun LevelCard(
    offer: SpaceLevelOffer,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val c = Chief.colors
    val shape = RoundedCornerShape(Tokens.Radius.md)
    // Selection shows as an accent border and soft accent fill; an unavailable offer stays drawn
    // but the card ignores taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .border(
                Tokens.Border.hairline,
                if (selected) c.accent else c.line,
                shape,
            )
            .background(if (selected) c.accentSoft else c.surface, shape)
            .clickable(
                enabled = offer.available,
                role = Role.RadioButton,
                onClick = onClick,
            )
            .padding(Tokens.Space.s3),
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        verticalAlignment = Alignment.Top,
    ) {
        RadioButton(
            selected = selected,
            onClick = null,
            enabled = offer.available,
            colors = RadioButtonDefaults.colors(
                selectedColor = c.accent,
            ),
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            ChiefText(
                offer.name,
                ChiefType.UiStrong.at(14.5f),
                if (offer.available) c.text else c.textMuted,
            )
            ChiefText(
                SpaceLevelWords.words(offer),
                ChiefType.Small.at(13f),
                if (offer.available) c.textSecondary else c.textMuted,
            )
            // why shows only for an unavailable offer and warning only for an available one, so a
            // card never shows both.
            if (!offer.available) {
                offer.why?.let { ChiefText(it, ChiefType.Small.at(13f), c.warning) }
            }
            if (offer.available) {
                offer.warning?.let { ChiefText(it, ChiefType.Small.at(13f), c.warning) }
            }
        }
    }
}

/** A labelled numeric limit field; [decimal] switches to a decimal keyboard. */
@Composable
fun LimitField(
    label: String,
    value: String,
    set: (String) -> Unit,
    decimal: Boolean,
    modifier: Modifier,
) {
    // The label doubles as section label, field label and placeholder, so an empty one would leave
    // the field unnamed.
    pre(label.isNotEmpty()) { "A limit field needs a visible label (§24 accessibility)" }
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        SpaceSectionLabel(label)
        // decimal picks KeyboardType.Decimal (memory, disk) or Number (CPUs, minutes); the
        // keyboard type is only a hint, so the caller still has to check the text.
        ChiefField(
            value = value,
            onValueChange = set,
            label = label,
            modifier = Modifier.fillMaxWidth(),
            placeholder = label,
            keyboardOptions = KeyboardOptions(
                keyboardType = if (decimal) KeyboardType.Decimal else KeyboardType.Number,
            ),
        )
    }
}

// One mode row: a selectable radio entry with its label, description and
// an optional warning line.
@Composable
fun ModeRow(mode: SpaceFullMode, selected: Boolean, warning: String?, choose: () -> Unit) {
    val colors = Chief.colors
    // Start padding of s4 indents mode rows under the full computer card they belong to; an
    // unavailable mode keeps its row but ignores taps.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = Tokens.Space.s4)
            .heightIn(min = Tokens.Size.target)
            .clickable(enabled = mode.available, role = Role.RadioButton, onClick = choose),
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        verticalAlignment = Alignment.Top,
    ) {
        RadioButton(
            selected = selected,
            onClick = null,
            enabled = mode.available,
            colors = RadioButtonDefaults.colors(selectedColor = colors.accent),
        )
        Column(
            Modifier.weight(1f).padding(top = Tokens.Space.s2),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Unavailable modes keep their label and words, dimmed. The warning below shows
            // whether or not the mode is available.
            ChiefText(mode.label, ChiefType.run { uiStrong.at(14f) }, if (mode.available) colors.text else colors.textMuted)
            if (mode.words.isNotEmpty()) {
                ChiefText(mode.words, ChiefType.run { small.at(13f) }, if (mode.available) colors.textSecondary else colors.textMuted)
            }
            // Why the mode is unavailable, shown beneath its own row
            if (!mode.available) mode.why?.let { ChiefText(it, ChiefType.run { small.at(13f) }, colors.warning) }
            // Optional warning for choosing this mode
            warning?.takeIf { it.isNotEmpty() }?.let { ChiefText(it, ChiefType.run { small.at(13f) }, colors.warning) }
        }
    }
}

// ── Name it ──────────────────────────────────────────────

// Shows the agent's name with its session line and, depending on the state,
// a rename button or an editable name field.
@Composable
fun NameItRow(
  model: SpacesModel,
  spaceId: String,
  choice: SpaceAgentChoice,
  facts: SpaceSessionFacts,
  onRenamed: () -> Unit,
) {
  val c = Chief.colors
  val scope = rememberCoroutineScope()
  val contextId = facts.contextId
  // Keyed on the session's contextId, so a different session resets the editor to closed and
  // empty.
  var editing by remember(contextId) { mutableStateOf(false) }
  var name by remember(contextId) { mutableStateOf("") }
  // save trims the text and reads contextId when it runs; a session without a contextId or a name
  // that is empty after trimming sends nothing.
  val save: () -> Unit = {
    val next = name.trim()
    val sessionContextId = facts.contextId
    if (sessionContextId != null && next.isNotEmpty()) {
      // The rename runs in the row's coroutine scope, and nameSession's boolean decides whether
      // the editor closes.
      scope.launch {
        if (model.nameSession(spaceId, sessionContextId, next)) {
            // Only a saved name closes the editor and clears the draft. Otherwise the field stays
            // open with the typed text, so the user can try again.
            editing = false
            name = ""
            onRenamed()
          }
      }
    }
  }
  Column(
    Modifier.fillMaxWidth().heightIn(min = Tokens.Size.target),
    verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
  ) {
    Row(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2), verticalAlignment = Alignment.CenterVertically) {
      Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
        // Long names are clipped at two lines.
        ChiefText(choice.name, ChiefType.uiStrong.at(14.5f), color = c.text, maxLines = 2)
        ChiefText(SpaceLevelWords.sessionLine(choice, facts), ChiefType.small.at(13f), color = c.textMuted)
      }
      // The Rename button hides while the editor is open.
      if (!editing) {
        ChiefButton({ editing = true }, ButtonKind.SECONDARY, true) {
          ChiefIconView(ChiefIcon.EDIT, tint = Chief.colors.text, size = 16.dp)
          ChiefText("Rename")
        }
      }
    }
    if (editing) {
      Row(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2), verticalAlignment = Alignment.CenterVertically) {
        // Done on the keyboard and the Name it button share save, so both go through the same trim
        // and empty check.
        ChiefField(
          value = name,
          onValueChange = { name = it },
          label = "Builder",
          modifier = Modifier.weight(1f),
          keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
          keyboardActions = KeyboardActions(onDone = { save() }),
        )
        // Enabled only for a non-blank name; a name of only spaces is refused by save as well.
        ChiefButton(save, ButtonKind.PRIMARY, true, enabled = name.isNotBlank()) { ChiefText("Name it") }
      }
    }
  }
}

@Composable
fun OwnHandsBox(words: OwnHandsWords) {
    val c = Chief.colors
    val shape = RoundedCornerShape(Radius.md)
    // Warning fill and border mark the grant. The words' lines are listed as bullets under what
    // the agent will do and what it won't be able to do.
    Column(
        Modifier
            .fillMaxWidth()
            .background(c.warningSoft, shape)
            .border(1.dp, c.warning, shape)
            .padding(Space.s3),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        ChiefText(words.title, ChiefType.uiStrong.at(14.5f), c.text)
        ChiefText(words.will, ChiefType.uiStrong.at(13.5f), c.text)
        words.willLines.forEach { line -> ChiefText("• $line", ChiefType.small.at(13.5f), c.text) }
        Spacer(Modifier.height(4.dp))
        ChiefText("They will not be able to", ChiefType.uiStrong.at(13.5f), c.text)
        words.wontLines.forEach { line -> ChiefText("• $line", ChiefType.small.at(13.5f), c.text) }
    }
}

@Composable
fun OwnHandsInPlace(words: OwnHandsWords, back: () -> Unit, allow: () -> Unit) {
    val c = Chief.colors
    // back and allow come from the caller: in SpaceLevelSteps, back drops the ask and allow starts
    // the device unlock.
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(Space.s3)) {
        ChiefButton(back, ButtonKind.QUIET, true) { ButtonText("Back") }
        ChiefText(
            "Only you can give this. If an agent asked for it, it sent you here.",
            ChiefType.small.at(13.5f), c.textSecondary,
        )
        OwnHandsBox(words)
        ChiefText(
            "Every run says who asked and shows in your Stream. Pause my agents here stops it at once.",
            ChiefType.small.at(13f), c.textMuted,
        )
        ChiefButton(allow, ButtonKind.PRIMARY, fullWidth = true) {
            ButtonText("I understand \u2014 let it ask me each time")
        }
    }
}

@Composable
fun RunSettings(
    runs: String, setRuns: (String) -> Unit,
    askFirst: Boolean, setAsksFirst: (Boolean) -> Unit,
    dated: Boolean, setDated: (Boolean) -> Unit,
    until: LocalDate?, pickDate: () -> Unit,
) {
    // Emits its controls straight into the caller's column, so their spacing comes from that
    // column.
    val c = Chief.colors
    SpaceSectionLabel("Runs an hour")
    // Kept as raw text; the caller parses it and holds the send while it can't be read.
    ChiefField(
        value = runs, onValueChange = setRuns, label = "Runs an hour", placeholder = "3",
        modifier = Modifier.fillMaxWidth(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
    )
    Row(Modifier.fillMaxWidth().heightIn(min = Size.target), verticalAlignment = Alignment.CenterVertically) {
        ChiefText("Ask me before each run", ChiefType.ui, c.text, Modifier.weight(1f))
        // The switch gets the same description as its label so a screen reader names it.
        Switch(
            askFirst, setAsksFirst,
            Modifier.semantics { contentDescription = "Ask me before each run" },
            colors = SwitchDefaults.colors(checkedThumbColor = c.onAccent, checkedTrackColor = c.accent),
        )
    }

    SpaceSectionLabel("How long")
    // The two rows form one radio pair on dated; "Until a date" reveals the date button, which
    // shows the chosen date in ISO form.
    ChoiceRow("Until you stop it", null, on = !dated) { setDated(false) }
    ChoiceRow("Until a date", null, on = dated) { setDated(true) }
    if (dated) {
        ChiefButton(pickDate, ButtonKind.SECONDARY, true) {
            ButtonText(until?.toString() ?: "Choose a date")
        }
    }
}

@Composable
fun SandboxSettings(
    agent: SpaceAgentChoice,
    levels: SpaceAgentLevels,
    computerId: String?,
    setComputer: (SpaceLevelComputer) -> Unit,
    cpus: String,
    setCpus: (String) -> Unit,
    memory: String,
    setMemory: (String) -> Unit,
    minutes: String,
    setMinutes: (String) -> Unit,
    disk: String,
    setDisk: (String) -> Unit,
    runs: String,
    setRuns: (String) -> Unit,
    asksFirst: Boolean,
    setAsksFirst: (Boolean) -> Unit,
    dated: Boolean,
    setDated: (Boolean) -> Unit,
    until: LocalDate?,
    pickDate: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.S2)) {
        SpaceSectionLabel("Computer", first = true)
        if (agent.pickComputer) {
            if (levels.computers.isEmpty()) {
                ChiefText(
                    "None of your computers can take work yet.",
                    color = Chief.colors.textSecondary,
                    style = ChiefType.small.at(13f),
                )
            }
            // A computer whose sandbox can't run the harness is listed but disabled, with
            // sandboxNote's reason; an offline one that can run it stays enabled, marked
            // "Offline".
            levels.computers.forEach { computer ->
                ChoiceRow(
                    words = computer.label,
                    sub = sandboxNote(computer, agent.harness),
                    on = computerId == computer.id,
                    enabled = computer.sandboxRuns(agent.harness),
                    choose = { setComputer(computer) },
                )
            }
        } else {
            ChiefText(
                agent.computer ?: "The computer it runs on",
                color = Chief.colors.text,
                style = ChiefType.ui.at(14f),
            )
        }

        // Limits sit in two rows of two equal-width fields; CPUs and minutes use a number
        // keyboard, memory and disk a decimal one.
        Row(
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.S2),
            verticalAlignment = Alignment.Top,
            modifier = Modifier.fillMaxWidth(),
        ) {
            LimitField("CPUs", cpus, setCpus, decimal = false, modifier = Modifier.weight(1f))
            LimitField("Memory, GB", memory, setMemory, decimal = true, modifier = Modifier.weight(1f))
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.S2),
            verticalAlignment = Alignment.Top,
            modifier = Modifier.fillMaxWidth(),
        ) {
            LimitField("Minutes a run", minutes, setMinutes, decimal = false, modifier = Modifier.weight(1f))
            LimitField("Disk, GB", disk, setDisk, decimal = true, modifier = Modifier.weight(1f))
        }
        RunSettings(runs, setRuns, asksFirst, setAsksFirst, dated, setDated, until, pickDate)
    }
}

/**
 * Heading semantics let screen readers move between the steps.
 */
@Composable
fun StepHeading(text: String) =
    ChiefText(
        text,
        ChiefType.uiStrong.at(15f),
        Chief.colors.text,
        Modifier.padding(top = Tokens.Space.s2).semantics { heading() },
    )

// Why the computer can't run the harness in its sandbox, or null when it can.
fun sandboxNote(
    computer: SpaceLevelComputer,
    harness: String?,
): String? =
    if (!computer.sandbox) {
        // Checks go in order: no sandbox, then harness support, then online. An offline computer
        // without a sandbox reports only the sandbox reason. A null harness is named as "claude".
        SpaceLevelWords.cantSandbox(computer.sandboxWhy)
    } else if (!computer.sandboxRuns(harness)) {
        "its sandbox doesn't run ${SpaceLevelWords.harnessName(harness ?: "claude")}"
    } else if (!computer.online) {
        "Offline"
    } else {
        // Null means the computer's sandbox runs the harness and the computer is online.
        null
    }

/**
 * Asks the device to confirm the user before [then] runs. From API 30 on a weak
 * biometric or the device credential is accepted; older devices allow the device
 * credential. If unlocking is cancelled, fails or is unavailable, [refusal] gets
 * the reason and the level stays as it was. The subtitle says what the unlock is for.
 */
fun biometricUnlock(
    context: Context,
    reason: String,
    then: () -> Unit,
    refusal: (String) -> Unit,
) {
    // An empty reason fails the pre contract, since the reason becomes the prompt's subtitle.
    pre(reason.isNotEmpty()) { "the unlock says what it is for" }

    // The subtitle is cut to its first 200 characters.
    val builder =
        BiometricPrompt
            .Builder(context)
            .setTitle("Unlock to allow")
            .setSubtitle(reason.take(200))
    // API 30 and up allows weak biometrics or the device credential; API 29 uses the older
    // credential flag.
    if (Build.VERSION.SDK_INT >= 30) {
        builder.setAllowedAuthenticators(
            BiometricManager.Authenticators.BIOMETRIC_WEAK or
                BiometricManager.Authenticators.DEVICE_CREDENTIAL,
        )
    } else {
        @Suppress("DEPRECATION")
        builder.setDeviceCredentialAllowed(true)
    }
    // A fresh CancellationSignal is made and not kept, so nothing here can cancel the prompt once
    // it shows.
    try {
        // Callbacks run on the context's main executor.
        builder.build().authenticate(
            android.os.CancellationSignal(),
            context.mainExecutor,
            object : BiometricPrompt.AuthenticationCallback() {
                // onAuthenticationFailed is not overridden, so an unrecognised biometric leaves
                // the prompt up to retry; only a terminal error reaches the refusal.
                override fun onAuthenticationSucceeded(
                    result: BiometricPrompt.AuthenticationResult?,
                ) {
                    // A throw from then that Boundary.contains is absorbed and ends through
                    // Boundary.workEnded; any other throw is rethrown.
                    try {
                        then()
                    } catch (e: Throwable) {
                        if (!Boundary.contains(e)) throw e
                        Boundary.workEnded()
                    }
                }

                // Every error code, a user cancel included, gives the same refusal message.
                override fun onAuthenticationError(
                    errorCode: Int,
                    errString: CharSequence?,
                ) {
                    try {
                        refusal("The level was not changed. Unlocking was cancelled or failed.")
                    } catch (e: Throwable) {
                        if (!Boundary.contains(e)) throw e
                        Boundary.workEnded()
                    }
                }
            },
        )
    } catch (_: SecurityException) {
        // A SecurityException or IllegalArgumentException from building or starting the prompt is
        // reported as authentication unavailable, and the level stays unchanged.
        refusal("Device authentication is unavailable. The level was not changed.")
    } catch (_: IllegalArgumentException) {
        refusal("Device authentication is unavailable. The level was not changed.")
    }
}
