/*
 * Builds the screens where a person chooses how far one agent in a space may reach. LevelChoice
 * lists the here and memory offers, plus one row that opens FoldersPage; an agent with its own
 * system level gets SystemRows instead, and SystemFullPage for the full step. FoldersPage keeps
 * the whole draft in remembered state keyed on the agent: the computer, the folder set, the
 * whole-computer switch, the limit text and the run settings. From these it works out a ready flag
 * and hands everything to spaces.giveLevel on Save. Raising grants pass through a gate callback
 * before the model's coroutine runs, while lowering applies at once, and several helpers skip
 * their launch when projectEpoch moved in between.
 */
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
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.unit.dp
import ai.selrira.chief.theme.Tokens.Space
import ai.selrira.chief.client.places.SpaceSystemLevel
import ai.selrira.chief.client.places.SpaceLevelOffer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import kotlinx.coroutines.launch
import ai.selrira.chief.client.places.SpaceLevelChange
import ai.selrira.chief.client.places.SpaceSandboxLimits
import androidx.compose.ui.platform.UriHandler

// The folders page of the level choice: which computer, which folders or the
// whole sandboxed computer, and the limits an agent gets there.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun FoldersPage(spaces: SpacesModel, levels: SpaceAgentLevels, agent: SpaceAgentChoice, back: () -> Unit) {
    // The page only works for an agent listed in levels.agents; the check and its message are
    // handed to pre before any state is built.
    pre(levels.agents.any { it.agent == agent.agent }) { "FoldersPage needs one of the space's agents" }
    val colors = Chief.colors
    val openAccess = LocalOpenAccess.current
    // Only a level granted in this space counts, so a level held elsewhere neither sets the
    // starting mode nor goes to giveLevel as the prior level.
    val openFirst = agent.level?.level?.takeIf { agent.here }
    // Null means no machine was tapped yet; computerOf is then given a null id and decides from
    // agent and levels alone. Keying on agent.agent resets the pick when another agent is shown.
    var computer by remember(agent.agent) { mutableStateOf<SpaceLevelComputer?>(null) }
    val picked = LevelChoiceWords.computerOf(agent, levels, computer?.id)
    val picking = agent.pickComputer
    // Fallback order is the picked machine's label, then agent.computer, then fixed text; the
    // result feeds the title, captions, the OwnHands preview and giveLevel.
    val pickedName = picked?.label ?: agent.computer ?: "The computer it runs on"
    // An offer that exists but is not available is treated exactly like a missing one from here
    // on.
    val full = agent.offer("full_computer")?.takeIf { it.available }
    val folders = agent.offer("folders")?.takeIf { it.available }
    val sandbox = full?.mode("sandboxed")
    // True when the full offer has an available sandboxed mode, or lists no modes at all. With
    // full null both sides compare null to true and give false; with full present and modes empty
    // it gives true.
    val sandboxOnly = sandbox?.available == true || full?.modes?.isEmpty() == true
    // Whole-computer mode starts on only when sandboxing is possible (or, for plain agents, a
    // full_computer offer exists) and either the agent already has full_computer or there is no
    // folders offer to fall back on.
    var computerMode by remember(agent.agent) { mutableStateOf((sandboxOnly || agent.plain && full != null) && (openFirst == "full_computer" || folders == null)) }
    // Starts from the agent's current folder paths; as a Set, switching the same path on twice
    // keeps one entry.
    var selected by remember(agent.agent) { mutableStateOf(agent.folders?.toSet() ?: emptySet()) }
    var extra by remember(agent.agent) { mutableStateOf(emptyList<SpaceKnownFolder>()) }
    var showPathBox by remember(agent.agent) { mutableStateOf(false) }
    var typedPath by remember(agent.agent) { mutableStateOf("") }
    var editLimits by remember(agent.agent) { mutableStateOf(false) }
    val defaults = levels.sandboxDefaults
    // Limits are held as text so half-typed input survives recomposition; SpaceLevelWords.limits
    // turns all four into one shape later, or null.
    var cpus by remember(agent.agent) { mutableStateOf(defaults.cpus.toString()) }
    var memory by remember(agent.agent) { mutableStateOf(SpaceLevelWords.number(defaults.memoryGb)) }
    var minutes by remember(agent.agent) { mutableStateOf(defaults.minutes.toString()) }
    var disk by remember(agent.agent) { mutableStateOf(SpaceLevelWords.number(defaults.diskGb)) }
    // Three runs is the starting value, the same number the preview falls back on when runCount is
    // null.
    var runs by remember(agent.agent) { mutableStateOf("3") }
    var asksFirst by remember(agent.agent) { mutableStateOf(levels.asksFirstFor(agent.agent)) }
    var setEnd by remember(agent.agent) { mutableStateOf(false) }
    var ends by remember(agent.agent) { mutableStateOf<LocalDate?>(null) }
    var pickingDate by remember { mutableStateOf(false) }
    var error by remember(agent.agent) { mutableStateOf<String?>(null) }
    // Any message rememberOwnHands reports is stored in error and shown as a warning note above
    // Save; ownHands itself goes to giveLevel.
    val ownHands = rememberOwnHands { error = it }
    // Listed folders of the picked computer come first, then folders typed in this session.
    val shown = picked?.folders.orEmpty() + extra
    // Picked paths that no listed folder covers are shown as typed folders.
    val allPicked = selected.filter { path -> picked?.folders.orEmpty().none { it.path == path } && extra.none { it.path == path } }
    // Each unmatched picked path becomes a typed row; paths that typed rejects return null and get
    // no row.
    val path = allPicked.mapNotNull { LevelChoiceWords.typed(it) }
    // distinctBy keeps the first row for a path, so a listed folder wins over a typed one with the
    // same path. Example: listed /a and typed /a give one row, taken from the listing.
    val rows = (shown + path).distinctBy { it.path }
    // This string is what giveLevel and OwnHandsWords receive, so it must stay in step with
    // computerMode.
    val mode = if (computerMode) "full_computer" else "folders"
    // Plain agents skip the folder list, the limits and the ready checks, and see two plain choice
    // rows instead.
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
        // The computer list appears only for agents that pick their own computer.
        if (picking) {
            SpaceSectionLabel("Computer", first = true)
            if (levels.computers.isEmpty()) {
                ChiefText(
                    text = "None of your computers can take work yet.",
                    style = ChiefType.small.at(13f),
                    color = colors.textSecondary,
                )
            }
            levels.computers.forEach { machine ->
                val why = when {
                    // The sandbox reason is checked before the offline one, so an offline machine
                    // that also cannot sandbox shows the sandbox reason.
                    computerMode && !machine.sandboxRuns(agent.harness) -> SpaceLevelWords.cantSandbox(machine.sandboxWhy)
                    !machine.online -> "Offline"
                    else -> null
                }
                val chosen = picked?.id == machine.id
                // In folders mode every machine can be picked, offline ones included; in
                // whole-computer mode only machines whose sandbox runs the agent's harness can.
                val available = !computerMode || machine.sandboxRuns(agent.harness)
                ChoiceRow(machine.label, why, chosen, available) { computer = machine }
            }
        }
        // The folder list needs a non-plain agent and an available folders offer.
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
            // Adding by path is offered only while folders are the mode in use.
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
        // Without an available full offer the whole-computer section is left out entirely.
        if (full != null) {
            // There are three cases. A non-plain agent that can sandbox gets a switch; a non-plain
            // agent that cannot gets a link to the access page for this space through openAccess;
            // a plain agent gets two choice rows.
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
                        .clickable(role = Role.Button) { openAccess(levels.spaceId) },
                    contentAlignment = Alignment.CenterStart,
                ) {
                    ChiefText(
                        text = "Give the whole computer on Who can ask your Chief",
                        style = ChiefType.ui.at(14f),
                        color = colors.accentText,
                    )
                }
            } else {
                // For plain agents the folders row appears only when that offer is available,
                // while the full row always shows here.
                folders?.let { foldersOffer ->
                    ChoiceRow(
                        words = foldersOffer.name,
                        sub = null,
                        on = !computerMode,
                    ) { computerMode = false }
                }
                ChoiceRow(
                    words = full.name,
                    sub = null,
                    on = computerMode,
                ) { computerMode = true }
            }
        }
        // The limits line and its editor are for non-plain agents only.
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
                    // The machine limits only matter for the sandbox, so they show in
                    // whole-computer mode; run settings show in both modes.
                    if (computerMode) {
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
                        ) {
                            LimitField("CPUs", cpus, { cpus = it }, decimal = false, modifier = Modifier.weight(1f))
                            LimitField("Memory, GB", memory, { memory = it }, decimal = true, modifier = Modifier.weight(1f))
                        }
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
                        ) {
                            LimitField("Minutes a run", minutes, { minutes = it }, decimal = false, modifier = Modifier.weight(1f))
                            LimitField("Disk, GB", disk, { disk = it }, decimal = true, modifier = Modifier.weight(1f))
                        }
                    }
                    RunSettings(
                        runs = runs,
                        setRuns = { runs = it },
                        askFirst = asksFirst,
                        setAsksFirst = { asksFirst = it },
                        dated = setEnd,
                        setDated = { setEnd = it },
                        until = ends,
                        pickDate = { pickingDate = true },
                    )
                }
            }
        }
        // Only selected paths that still have a row are sent, sorted so the same picks always give
        // the same list. Example: selected {/x, /b} where typed rejected /x gives [/b].
        val chosenFolders = selected.filter { path -> rows.any { it.path == path } }.sorted()
        // A null runCount makes the choice not ready in both modes.
        val runCount = SpaceLevelWords.runs(runs)
        val sandboxShape = SpaceLevelWords.limits(cpus, memory, minutes, disk)
        // The computer id is sent only when this agent picks its own computer.
        val computerId = if (picking) picked?.id else null
        val pickedComputer = picked
        // Plain agents can always go on; the others need a complete choice.
        val ready = needsAdmin || !if (mode == "folders") {
            folders == null || !SpaceLevelWords.foldersValid(chosenFolders) || runCount == null || picking && computerId == null || setEnd && ends == null
        } else {
            !sandboxOnly || sandboxShape == null || runCount == null || picking && (computerId == null || pickedComputer == null || !pickedComputer.sandboxRuns(agent.harness)) || setEnd && ends == null
        }
        // The plain-words preview of what the grant allows shows only for a complete choice from a
        // non-plain agent.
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
            fullWidth = true,
            enabled = ready && !spaces.acting,
            modifier = Modifier.semantics { contentDescription = agent.name },
        ) {
            ChiefText(text = "Save", style = ChiefType.ui, color = Chief.colors.onAccent)
        }
    }
    // The date dialog sits outside the Column, so it overlays the page instead of taking space in
    // the layout.
    if (pickingDate) {
        // The day is turned into UTC midnight millis and read back in UTC, so a day survives the
        // round trip without shifting by the device's time zone.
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

/**
 * A muted reason line. When [run] is an https link, a button below it opens that link.
 */
@Composable
fun WhyLine(why: String, run: String?) {
    val c = Chief.colors
    val uriHandler = LocalUriHandler.current
    ChiefText(why, ChiefType.small.at(12.8f), c.textMuted)
    // Only https links get a button; a null or other link leaves just the reason text.
    if (run != null && run.startsWith("https://")) {
        // Remembering on handler and link keeps one click lambda across recompositions until
        // either changes.
        val onRun = remember(uriHandler, run) { { uriHandler.openUri(run) } }
        Box(
            Modifier
                .heightIn(min = Tokens.Size.target)
                .clickable(role = Role.Button, onClick = onRun),
            contentAlignment = Alignment.CenterStart,
        ) {
            ChiefText("Open Chief Desktop ›", ChiefType.small.at(13f), c.accentText)
        }
    }
}

/**
 * One choice row: a title and a detail line. A checkmark marks the current
 * selection; the row is a button that selects it.
 */
@Composable
fun ChoiceLine(
    title: String,
    detail: String,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val c = Chief.colors
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = Tokens.Size.target)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            // title and detail read as one item to a screen reader, with the same
            // selected state the checkmark shows visually
            .semantics(mergeDescendants = true) {
                contentDescription = "$title, $detail"
                this.selected = selected
            }
            .padding(vertical = Tokens.Space.s2),
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            ChiefText(title, ChiefType.uiStrong.at(14.5f), c.text)
            ChiefText(detail, ChiefType.small.at(12.8f), c.textSecondary, maxLines = 2)
        }
        // The checkmark is visual only; screen readers get the same state from the selected
        // semantics above.
        if (selected) ChiefText("✓", ChiefType.uiStrong.at(15f), c.accentText)
    }
    // Every row ends with a hairline, the last one included.
    Box(
        Modifier
            .fillMaxWidth()
            .height(Tokens.Border.hairline)
            .background(c.line)
    )
}

/**
 * Where one agent may reach: its own system rows when it has them, otherwise the here and
 * memory offers followed by one row for folders and the full computer.
 */
@Composable
fun LevelChoice(
  spaces: SpacesModel,
  levels: SpaceAgentLevels,
  agent: SpaceAgentChoice,
  /** Opens the agent drill-in. */
  opened: (SheetPage) -> Unit,
) {
  // The chooser only works for an agent listed in levels.agents; pre gets the check and its
  // message.
  pre(levels.agents.any { it.agent == agent.agent }) { "LevelChoice: the agent is not in the offered agent set" }
  val colors = Chief.colors
  // A grant advisory shows under the choices it belongs to.
  var grantMessage by remember(agent.agent) { mutableStateOf<String?>(null) }
  // Any non-null message from ownHands is replaced by one fixed advisory, and null clears it.
  val ownHands = rememberOwnHands {
    grantMessage =
      if (it == null) null
      else "Letting Chief work there is Settings' gate. Onboarding asks only when it measures the machine."
  }

  Column(
    modifier = Modifier.fillMaxWidth(),
    verticalArrangement = Arrangement.spacedBy(2.dp),
    horizontalAlignment = Alignment.Start,
  ) {
    val system = agent.system
    // An agent with a system level sees only its system rows; its offers are not listed at all.
    if (system != null) {
      // The agent's own system rows.
      SystemRows(spaces, levels, agent, system, ownHands, opened)
      grantMessage?.let { ChatNote(it, NoteTone.WARN) }
    } else {
    val why = LevelChoiceWords.why(agent)
    // A stays-here agent gets fixed text and its here warning, with nothing to choose.
    if (LevelChoiceWords.staysHere(agent)) {
      // Stays-here agents have no chooser; they answer where they're asked.
      ChiefText("Here · Answer in this space only", ChiefType.ui.at(14.5f), colors.text)
      if (why != null) WhyLine(why.first, why.second)
      ReachNote(agent.offer("here")?.warning)
    } else {
      // Only a level granted in this space counts as the active one.
      val activeLevel = if (agent.here) agent.level?.level else null
      // Grants a level chosen in this space.
      val grantOnScreen: (String) -> Unit = { granted ->
        if (granted != activeLevel) {
          spaces.chooseLevel(
            levels,
            agent.agent,
            granted,
            if (granted == "full_computer") ownHands else null,
            onDenied = {
              grantMessage = "Letting Chief work there asks the Mac and needs approval first."
            },
          )
        }
      }
      for (level in listOf("here", "memory")) {
        // Missing or unavailable offers are skipped, so this loop shows zero, one or two rows.
        val offer = agent.offer(level)?.takeIf { it.available } ?: continue
        ChoiceLine(
          title = offer.name,
          detail = if (level == "here") "Answer in this space only" else "And from what's shared here",
          selected = offer.level == activeLevel,
          enabled = !spaces.acting,
          onClick = { grantOnScreen(offer.level) },
        )
        ReachNote(offer.warning, Modifier.padding(start = Space.s1))
      }
      // Folders and Full computer share one row that opens the agent drill-in.
      val reachable = listOfNotNull(agent.offer("folders"), agent.offer("full_computer")).filter { it.available }
      // One row stands for both folders and the full computer: it shows when either is available,
      // and it is selected when either is the active level.
      if (reachable.isNotEmpty()) {
        ChoiceLine(
          title = "Folders or Full computer ›",
          detail = LevelChoiceWords.foldersSub(LevelChoiceWords.computerName(agent, levels)),
          selected = activeLevel == "folders" || activeLevel == "full_computer",
          enabled = !spaces.acting,
          onClick = { opened(SheetPage.FOLDERS) },
        )
        // Each available offer's warning is shown under the shared row, in list order: folders
        // first, then full computer.
        for (offer in reachable) {
          ReachNote(offer.warning, Modifier.padding(start = Space.s1))
        }
      }
      // When some offers are not shown, say why.
      val canReach = listOf("here", "memory").count { agent.offer(it)?.available == true }
      // Example: five offers, of which here, memory, folders and full_computer are available,
      // gives 2 + 2 < 5, so the reason line appears.
      val clipped = reachable.size + canReach < agent.offers.size
      if (clipped && why != null) WhyLine(why.first, why.second)
      grantMessage?.let { ChatNote(it, NoteTone.WARN) }
    }
    }
  }
}

// Page for switching a system level to "full": picks how long it stays on.
@Composable
fun SystemFullPage(
    spaces: SpacesModel,
    levels: SpaceAgentLevels,
    agent: SpaceAgentChoice,
    system: SpaceSystemLevel,
    back: () -> Unit,
) {
    val colors = Chief.colors
    // wasFull decides whether a keep choice exists and which choice starts selected.
    val wasFull = system.level == "full"
    // When already full, offer keeping the current end date first.
    val durationChoices = buildList {
        if (wasFull) {
            // take(10) keeps only the first ten characters of fullUntil for the label; with no
            // end, the label says it lasts until turned off.
            val prior = system.fullUntil?.take(10)?.let { "until $it" } ?: "until you turn it off"
            // A null value means keep the current end, so the null choice only exists when the
            // level is already full.
            add("Keep it: $prior" to null)
        }
        add("For 7 days" to "week")
        add("Until I turn it off" to "off")
    }
    // When the level is already full the keep choice starts selected; otherwise seven days does.
    val duration = remember(agent.agent) {
        mutableStateOf<String?>(if (wasFull) null else "week")
    }
    val intent = remember(agent.agent) { mutableStateOf<String?>(null) }
    // Remembering on the intent state gives rememberOwnHands the same callback on every
    // recomposition.
    val recordIntent = remember(intent) { { line: String? -> intent.value = line } }
    val bind = rememberOwnHands(recordIntent)

    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            ChiefButton(back, ButtonKind.QUIET, true) {
                ChiefText("Back", ChiefType.uiStrong, Chief.colors.text)
            }
            ChiefText(
                LevelChoiceWords.systemFullTitle(agent.name),
                ChiefType.uiStrong.at(16f),
                colors.text,
                Modifier
                    .weight(1f)
                    .padding(start = Tokens.Space.s2)
                    .semantics { heading() },
                maxLines = 2,
            )
        }
        if (!system.fullWarning.isNullOrBlank()) {
            ChatNote(system.fullWarning, NoteTone.WARN)
        }
        if (!system.reachNote.isNullOrBlank()) {
            ChiefText(system.reachNote, ChiefType.small, colors.textSecondary)
        }
        SpaceSectionLabel("How long")
        durationChoices.forEach { (label, value) ->
            ChoiceRow(
                words = label,
                sub = null,
                on = duration.value == value,
                choose = { duration.value = value },
            )
        }
        intent.value?.let { line -> ChatNote(line, NoteTone.WARN) }
        ChiefButton(
            onClick = { bind(SpaceLevelWords.unlockReason(agent.name, "Full computer", levels.name)) { spaces.scope.launch { applySystemFullLevel(spaces, levels, system, back, duration) } } },
            kind = ButtonKind.PRIMARY,
            fullWidth = true,
            enabled = !spaces.acting,
        ) {
            ChiefText("Turn it on", ChiefType.uiStrong, Chief.colors.text)
        }
    }
}

/** Stands in for the agents' name when none is given. */
private fun defaultAgentsLabel(): String = "one of this space's agents"

/**
 * Picks an offered level. A level that unlocks more than the agents have asks first; a pick made
 * before the project changed is dropped.
 */
private fun pickOffer(
  current: String,
  model: SpacesModel,
  askUnlock: (String, () -> Unit) -> Unit,
  choice: SpaceAgentChoice,
  levels: SpaceAgentLevels,
  message: MutableState<String?>,
  offer: SpaceLevelOffer,
) {
  // Does nothing for the level already held or while the model is busy.
  if (offer.level != current && !model.acting) {
    message.value = null
    // The epoch is captured now, so a confirmation that arrives after the project changed is
    // dropped.
    val epoch = model.projectEpoch
    // Unlocking means any level other than here that SpaceLevelWords.lower does not report as a
    // step down from the current one.
    val unlocks = offer.level != "here" && !SpaceLevelWords.lower(current, offer.level)
    val apply: () -> Unit = {
      if (epoch == model.projectEpoch) {
        // unlocks is passed along, so the model knows whether this was a raise.
        model.scope.launch { model.setAgentLevel(levels, choice, offer, unlocks) }
      }
    }
    if (unlocks) {
      askUnlock(SpaceLevelWords.unlockReason(choice.name, offer.name, levels.name), apply)
    } else {
      apply()
    }
  }
}

@Composable
fun SystemRows(
  model: SpacesModel,
  levels: SpaceAgentLevels,
  choice: SpaceAgentChoice,
  level: SpaceSystemLevel,
  askUnlock: (String, () -> Unit) -> Unit,
  openPage: (SheetPage) -> Unit,
) {
  val colors = Chief.colors
  // Moving up the level list asks first; moving down applies at once.
  val set: (String, String) -> Unit = remember(level, model, levels, askUnlock, choice) {
    { target, name ->
      if (target != level.level && !model.acting) {
        val apply: () -> Unit = {
          model.scope.launch { model.setSystemLevel(levels, level, target) }
        }
        // Order comes from LEVELS. A target missing from it gets index -1 and applies at once; a
        // current level missing from it makes every listed target ask first.
        if (SpaceSystemLevel.LEVELS.indexOf(target) > SpaceSystemLevel.LEVELS.indexOf(level.level)) {
          askUnlock(SpaceLevelWords.unlockReason(choice.name, name, levels.name), apply)
        } else {
          apply()
        }
      }
    }
  }
  val onHere: () -> Unit = remember(set) { { set("space", "Here") } }
  ChoiceLine("Here", "Answer in this space only", level.level == "space", !model.acting, onHere)
  val onFolders: () -> Unit = remember(set) { { set("local", "Folders") } }
  ChoiceLine("Folders", "They can also read its past sessions", level.level == "local", !model.acting, onFolders)
  // Full does not set anything here; it opens the SYSTEM_FULL page, which picks how long it lasts.
  val onFull: () -> Unit = remember(openPage) { { openPage(SheetPage.SYSTEM_FULL) } }
  ChoiceLine(
    "Full computer \u203a",
    "They can also allow or deny the commands it asks to run",
    level.level == "full",
    !model.acting,
    onFull,
  )
  // A muted line under the three rows, worded by sameEverywhere from the agent's name.
  ChiefText(
    text = LevelChoiceWords.sameEverywhere(choice.name),
    style = ChiefType.small.at(12.8f),
    color = colors.textMuted,
    modifier = Modifier.padding(top = Tokens.Space.s1),
  )
}

private fun SemanticsPropertyReceiver.choiceLineDescription(title: String, detail: String, current: Boolean) {
  // The suffix is added only for the level held now. Example: current true gives "Here. Answer in
  // this space only, its level now".
  contentDescription = "$title. $detail" + (if (current) ", its level now" else "")
}

private fun SemanticsPropertyReceiver.foldersPageHeading() {
  heading()
}

private fun pickComputer(selectedComputer: MutableState<String?>, computer: SpaceLevelComputer) {
  // Stores only the id; the machine object itself is not kept.
  selectedComputer.value = computer.id
}

private fun toggleFolder(selected: MutableState<Set<String>>, folder: SpaceKnownFolder, checked: Boolean) {
  // Set arithmetic makes adding a present path, or removing an absent one, leave the set
  // unchanged.
  selected.value = if (checked) selected.value + folder.path else selected.value - folder.path
}

private fun SemanticsPropertyReceiver.folderDescription(folder: SpaceKnownFolder) {
  contentDescription = folder.name
}

fun folderQueryChanged(query: MutableState<String>, text: String) {
    // Text longer than 1000 characters is cut to its first 1000.
    query.value = text.take(1000)
}

/** Adds the typed folder to the list and selects it, then closes the add field. */
fun addTypedFolder(
    query: MutableState<String>,
    folders: MutableState<List<SpaceKnownFolder>>,
    selectedPaths: MutableState<Set<String>>,
    adding: MutableState<Boolean>,
) {
    // When typed rejects the text, nothing changes and the add field stays open.
    val folder = LevelChoiceWords.typed(query.value) ?: return
    folders.value = folders.value + folder
    selectedPaths.value = selectedPaths.value + folder.path
    query.value = ""
    adding.value = false
}

// Without an offer the sandbox stays on.
fun sandboxCheckedChanged(offer: SpaceLevelOffer?, useSandbox: MutableState<Boolean>, checked: Boolean) {
    // Example: offer null and checked false still stores true, so the switch cannot be turned off
    // without an offer.
    useSandbox.value = checked || offer == null
}

fun SemanticsPropertyReceiver.fullComputerSemantics() {
    contentDescription = "Full computer"
}

fun openSpace(onOpen: (String) -> Unit, levels: SpaceAgentLevels) {
    // Hands the callback the space id, not the agent.
    onOpen(levels.spaceId)
}

fun chooseFolders(useSandbox: MutableState<Boolean>) {
    useSandbox.value = false
}

fun chooseSandbox(useSandbox: MutableState<Boolean>) {
    useSandbox.value = true
}

fun toggleAdvanced(advanced: MutableState<Boolean>) {
    // Each call flips the flag, so two calls leave it as it was.
    advanced.value = !advanced.value
}

fun cpuChanged(cpus: MutableState<String>, text: String) {
    // Keeps digits only, then the first two. Example: "1a23" gives "12".
    cpus.value = text.filter { it.isDigit() }.take(2)
}

fun memoryChanged(memory: MutableState<String>, text: String) {
    // Keeps digits and dots, then the first seven characters. Example: "2.5 GB" gives "2.5".
    memory.value = text.filter { it.isDigit() || it == '.' }.take(7)
}

fun processesChanged(processes: MutableState<String>, text: String) {
    // Keeps digits only, at most four of them.
    processes.value = text.filter { it.isDigit() }.take(4)
}

fun diskChanged(disk: MutableState<String>, text: String) {
    // Same filter as memory: digits and dots, at most seven characters.
    disk.value = text.filter { it.isDigit() || it == '.' }.take(7)
}

fun minutesChanged(minutes: MutableState<String>, text: String) {
    // Keeps digits only, at most four of them. Example: "90 min" gives "90".
    minutes.value = text.filter { it.isDigit() }.take(4)
}

fun keepMemoryChanged(keepMemory: MutableState<Boolean>, checked: Boolean) {
    keepMemory.value = checked
}

fun deadlineOnChanged(deadlineOn: MutableState<Boolean>, checked: Boolean) {
    deadlineOn.value = checked
}

fun showDatePicker(datePicker: MutableState<Boolean>) {
    datePicker.value = true
}

/**
 * Builds the level change for the chosen offer. Raising the level goes through [gate] first;
 * lowering it applies at once.
 */
fun applyFolderLevel(
    choice: SpaceAgentChoice,
    levelId: String,
    plain: Boolean,
    levels: SpaceAgentLevels,
    key: String?,
    folders: List<SpaceKnownFolder>,
    taskCap: Int?,
    limits: SpaceSandboxLimits?,
    model: SpacesModel,
    currentLevelId: String,
    scopeLabel: String,
    gate: (String, () -> Unit) -> Unit,
    useSandbox: MutableState<Boolean>,
    keepMemory: MutableState<Boolean>,
    deadlineOn: MutableState<Boolean>,
    deadline: MutableState<LocalDate?>,
    onDone: () -> Unit,
) {
    // With no offer for levelId the call returns without building, asking or launching anything.
    val offer = choice.offer(levelId) ?: return
    val change = if (plain) {
        // A plain agent's change carries only the space, the agent and the level.
        SpaceLevelChange(levels.spaceId, choice.agent, levelId)
    } else {
        // With the sandbox on, no folders are sent, even if some are in the list.
        val chosenFolders = if (useSandbox.value) null else folders.map { it.path }
        val memory = keepMemory.value
        val expires = if (deadlineOn.value) deadline.value?.toString() else null
        // A sandbox cannot be set up without limits.
        val sandboxLimits = if (useSandbox.value) limits ?: return else null
        SpaceLevelChange(levels.spaceId, choice.agent, levelId, key, chosenFolders, taskCap, memory, expires, sandboxLimits)
    }
    // The epoch is captured before the gate, so a confirmation after a project change is dropped
    // in launchLevelChange.
    val epoch = model.projectEpoch
    val lower = SpaceLevelWords.lower(currentLevelId, levelId)
    // raising is the opposite of lower, so the model hears the same decision the gate used below.
    val apply = { launchLevelChange(epoch, model, change, !lower, offer, scopeLabel, onDone) }
    // The sandbox gets its own reason text; otherwise the reason names the offer being unlocked.
    val reason = if (useSandbox.value) {
        SpaceLevelWords.sandboxReason(choice.name, scopeLabel, levels.name)
    } else {
        SpaceLevelWords.unlockReason(choice.name, offer.name, levels.name)
    }
    if (!lower) gate(reason, apply) else apply()
}

// Skipped when the project changed since the change was built.
fun launchLevelChange(
    epoch: Int,
    model: SpacesModel,
    change: SpaceLevelChange,
    raising: Boolean,
    offer: SpaceLevelOffer,
    scopeLabel: String,
    onDone: () -> Unit,
) {
    // onDone runs inside the coroutine only after changeLevel returns; a changed epoch skips both.
    if (epoch == model.projectEpoch) {
        model.scope.launch {
            model.changeLevel(change, raising, offer, scopeLabel)
            onDone()
        }
    }
}

fun SemanticsPropertyReceiver.confirmSemantics(choice: SpaceAgentChoice) {
    contentDescription = "Confirm with Face ID / Fingerprint: " + choice.name
}

fun hideDatePicker(datePicker: MutableState<Boolean>) {
    datePicker.value = false
}

fun systemValueChanged(value: MutableState<String>, text: String) {
    value.value = text
}

fun SemanticsPropertyReceiver.headingSemantics() {
    heading()
}

fun pickSystemValue(text: String, picked: MutableState<String>) {
    picked.value = text
}

fun confirmSystemFull(
    gate: (String, () -> Unit) -> Unit,
    choice: SpaceAgentChoice,
    levels: SpaceAgentLevels,
    model: SpacesModel,
    level: SpaceSystemLevel,
    onDone: () -> Unit,
    error: MutableState<String?>,
) {
    // The action only launches when the gate calls it; without that call nothing happens.
    val apply = { launchSystemFull(model, levels, level, onDone, error) }
    // Full computer always counts as a raise here, so this path never applies without the gate.
    gate(SpaceLevelWords.unlockReason(choice.name, "Full computer", levels.name), apply)
}

fun launchSystemFull(
    model: SpacesModel,
    levels: SpaceAgentLevels,
    level: SpaceSystemLevel,
    onDone: () -> Unit,
    error: MutableState<String?>,
) {
    model.scope.launch {
        // A null result means success and runs onDone; any other result is stored as the error
        // text instead.
        val failure = model.unlockSystemFull(levels.spaceId, level)
        if (failure == null) onDone() else error.value = failure
    }
}

fun openWhyLink(handler: UriHandler, url: String) {
    // Passes the url on as given; unlike WhyLine, there is no https check here.
    handler.openUri(url)
}
