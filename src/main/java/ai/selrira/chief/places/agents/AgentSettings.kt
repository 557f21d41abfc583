/*
 * Compose screens for an agent's settings: a day chip and a four-way repeat picker used by the
 * schedule pane, plus panes for the schedule, the runs-per-day limit, the job text and the engine,
 * and an advanced hub that opens them. Each editing pane seeds remembered state once from
 * page.detail or the agent summary and compares later edits against that seed to decide whether
 * Save is enabled. Saving runs a suspend helper (schedulePaneSave, limitPaneSave,
 * page.saveSettings or enginePaneSetup) on a remembered coroutine scope. A page notice that is not
 * ok is shown in red selectable text, and AdvancedPane switches panes by calling open with an
 * AgentPane.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.unit.dp
import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentKind
import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.client.places.capCards
import ai.selrira.chief.client.places.managed
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ChiefButton
import android.text.format.DateFormat
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerDefaults
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.launch
import ai.selrira.chief.theme.Eyebrow
import ai.selrira.chief.theme.chiefCard
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.ui.semantics.contentDescription
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.client.places.AgentEdit
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.Glyph
import ai.selrira.chief.client.places.AgentDetail
import ai.selrira.chief.client.places.ManagedAdvanced
import ai.selrira.chief.client.places.ManagedState
import ai.selrira.chief.client.places.memoryHeads
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.theme.ManageList
import ai.selrira.chief.theme.PageRow
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import kotlinx.coroutines.CoroutineScope

// Part of the agent settings screen: the day-selection chip and the
// repeat-schedule picker.
@Composable
fun DayChip(text: String, label: String, selected: Boolean, onChange: (Boolean) -> Unit) {
  val t = Chief.colors
  val shape = RoundedCornerShape(8.dp)
  // The outer box gives the full touch target and carries the click and the selected state, while
  // the inner box is only controlSmall tall, so the chip looks compact but stays easy to hit. Each
  // tap reports the toggled value, not the new state read back.
  Box(
    Modifier
      .heightIn(min = Tokens.Size.target)
      .clickable(onClickLabel = label, role = Role.Checkbox, onClick = {
        onChange(!selected)
      })
      .semantics { this.selected = selected },
    contentAlignment = Alignment.Center
  ) {
    // Background, border and text colour all switch together on selected, so the visual state
    // always matches the selected semantics set above.
    Box(
      Modifier
        .heightIn(min = Tokens.Size.controlSmall)
        .background(if (selected) t.accentSoft else t.surface, shape)
        .border(Tokens.Border.hairline, if (selected) t.accentLine else t.lineStrong, shape)
        .padding(horizontal = Tokens.Space.s3),
      contentAlignment = Alignment.Center
    ) {
      ChiefText(
        text, ChiefType.compact,
        color = if (selected) t.accentText else t.textSecondary
      )
    }
  }
}

/**
 * Segmented control with four equal-width segments; Repeat.KEPT is not among them, so when repeat
 * is KEPT no segment shows as selected.
 */
@Composable
fun ScheduleChoice(repeat: Repeat, onSelect: (Repeat) -> Unit) {
  val t = Chief.colors
  val options = listOf(
    "When asked" to Repeat.ASKED,
    "Daily" to Repeat.DAILY,
    "Weekdays" to Repeat.WEEKDAYS,
    "Weekly" to Repeat.WEEKLY,
  )
  val shape = RoundedCornerShape(8.dp)
  Row(
    Modifier
      .fillMaxWidth()
      .background(t.subtle, RoundedCornerShape(Tokens.Radius.md))
      .padding(4.dp),
    horizontalArrangement = Arrangement.spacedBy(4.dp),
    verticalAlignment = Alignment.Top
  ) {
    // The selected segment has its click disabled, so onSelect only ever receives an option
    // different from the current repeat.
    options.forEach { (text, option) ->
      val selected = option == repeat
      Box(
        Modifier
          .weight(1f)
          .heightIn(min = Tokens.Size.target)
          .clickable(enabled = !selected, onClick = {
            onSelect(option)
          }, role = Role.Button)
          .semantics { this.selected = selected },
        contentAlignment = Alignment.Center
      ) {
        // Unselected segments are transparent and unbordered, so only the chosen one stands out
        // against the row's subtle background.
        Box(
          Modifier
            .fillMaxWidth()
            .heightIn(min = Tokens.Size.controlSmall)
            .background(if (selected) t.accentSoft else androidx.compose.ui.graphics.Color.Transparent, shape)
            .then(if (selected) Modifier.border(Tokens.Border.hairline, t.accentLine, shape) else Modifier)
            .padding(horizontal = 2.dp),
          contentAlignment = Alignment.Center
        ) {
          ChiefText(
            text, ChiefType.compact,
            color = if (selected) t.accentText else t.textSecondary, maxLines = 1
          )
        }
      }
    }
  }
}

/**
 * The schedule. It only ever appears under the standing kind.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SchedulePane(
    page: AgentPageModel,
    model: AgentsModel,
    api: ChiefApi,
    agent: AgentSummary,
    openPage: (String) -> Unit,
    done: () -> Unit,
) {
    // Reaching this with the wrong kind is a coding error.
    pre(agent.agentKind == AgentKind.STANDING) { "This schedule does not apply to this agent." }

    // The pre check above fails before any state is created when the agent is not STANDING.
    val colors = Chief.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val detail = page.detail
    val managed = detail?.managed

    // The baseline is what the agent has now; edits are measured against it.
    val baseline = remember { ScheduleDraft.of(detail) }
    var draft by remember { mutableStateOf(baseline) }
    // Kept as a MutableState and handed to schedulePaneSave so the helper can clear it when it
    // finishes.
    val saving = remember { mutableStateOf(false) }

    // The picker seeds once from the baseline; its hour and minute are read back into the draft below.
    val pickerState = rememberTimePickerState(
        initialHour = baseline.hour,
        initialMinute = baseline.minute,
        is24Hour = DateFormat.is24HourFormat(context),
    )

    // The time picker holds its own hour and minute, so they are merged into the draft here; the
    // checks, the Save button and the save call all use timedNow, never the raw draft.
    val timedNow = draft.copy(hour = pickerState.hour, minute = pickerState.minute)
    // A schedule counts as moved only when the merged draft has no problem; wakesMoved, on the
    // next line, ignores problem.
    val scheduleMoved = timedNow.problem == null && timedNow.scheduleChanged(baseline)
    val wakesMoved = timedNow.wakes != baseline.wakes

    // Whether a managed agent has an inbox card that is switched on.
    val hasLiveInbox = managed != null && (detail?.capCards ?: emptyList()).any { it.isInbox && !it.isDisabled }

    // Picking a repeat changes only draft.repeat; the time stays in the picker and the chosen days
    // stay in the draft.
    ScheduleChoice(timedNow.repeat) { picked -> draft = draft.copy(repeat = picked) }

    // KEPT shows the agent's current schedule text from detail, or a fixed sentence when detail
    // has none.
    if (timedNow.repeat == Repeat.KEPT) {
        ChiefText(
            detail?.schedule ?: "Its schedule, kept as it is.",
            ChiefType.small,
            colors.textSecondary,
        )
    }

    // The picker is hidden for ASKED and KEPT, but pickerState still feeds timedNow, so a time set
    // before switching away is kept.
    if (timedNow.repeat == Repeat.DAILY || timedNow.repeat == Repeat.WEEKDAYS || timedNow.repeat == Repeat.WEEKLY) {
        // Weekly also asks which days.
        if (timedNow.repeat == Repeat.WEEKLY) {
            AgentsFlowRow {
                // Each chip shows the first three characters of the day name and uses the full
                // name as its click label; toggling adds or removes that day in draft.days.
                SettingsDraft.WEEKDAYS.forEach { (day, name) ->
                    DayChip(
                        name.take(3),
                        name,
                        day in timedNow.days,
                    ) { on ->
                        draft = draft.copy(
                            days = if (on) draft.days + day else draft.days - day,
                        )
                    }
                }
            }
        }

        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // The picker's colours are mapped onto the app palette so it matches the chips above.
            TimePicker(
                state = pickerState,
                colors = TimePickerDefaults.colors(
                    clockDialColor = colors.subtle,
                    selectorColor = colors.accent,
                    containerColor = colors.surface,
                    timeSelectorSelectedContainerColor = colors.accentSoft,
                    timeSelectorUnselectedContainerColor = colors.subtle,
                    timeSelectorSelectedContentColor = colors.accentText,
                    timeSelectorUnselectedContentColor = colors.text,
                ),
            )
        }
    }

    // The wake switch is independent of the repeat choice, so it is shown for every repeat,
    // including KEPT.
    AgentsSwitchRow(
        title = "Also wake when @mentioned or emailed",
        words = ScheduleWords.wakeWords(agent.handle),
        on = timedNow.wakes,
        change = { picked -> draft = draft.copy(wakes = picked) },
    )

    // The draft's own problem text is shown above any server notice.
    timedNow.problem?.let { ChiefText(it, ChiefType.small, colors.danger) }
    page.notice?.takeIf { !it.ok }?.let { notice ->
        SelectionContainer { ChiefText(notice.words, ChiefType.small, colors.danger) }
    }

    // The remember keys list every captured value so the lambda is rebuilt when any of them
    // changes; saving is not a key because it is a state object read when the tap runs.
    ChiefButton(
        onClick = remember(scope, scheduleMoved, timedNow, detail, managed, page, api, agent, model, openPage, baseline, wakesMoved, hasLiveInbox, done) {
            {
                // This is set before the launch so a second tap is blocked at once. The save
                // clears it even if a step throws.
                saving.value = true
                // The helper also receives the saving state and done, so closing the pane and
                // re-enabling the button are left to it.
                scope.launch {
                    schedulePaneSave(
                        scheduleMoved, timedNow, detail, managed, page, api, agent, model, openPage,
                        baseline, wakesMoved, hasLiveInbox, done, saving,
                    )
                }
            }
        },
        kind = ButtonKind.PRIMARY,
        fullWidth = true,
        enabled = !saving.value && timedNow.problem == null && (scheduleMoved || wakesMoved) && detail?.revision != null,
    ) { Text("Change schedule") }
}

/**
 * Square stepper button with a one-symbol label; the description becomes the content description,
 * since the symbol alone says little to a screen reader.
 */
@Composable
internal fun StepButton(
    label: String,
    description: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // Both strings must be non-empty; an empty one fails this pre check before anything is drawn.
    pre(label.isNotEmpty() && description.isNotEmpty()) { "+/− need a label and a description" }
    val c = Chief.colors
    val shape = RoundedCornerShape(Tokens.Radius.md)
    Box(
        modifier = Modifier.size(Tokens.Size.target).background(c.surface, shape)
            .border(Tokens.Border.hairline, c.lineStrong, shape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick).semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        // When disabled the label is drawn muted, and the click is switched off by enabled.
        ChiefText(label, ChiefType.subheading, color = if (enabled) c.text else c.textMuted)
    }
}

/**
 * Titled group: an eyebrow title above a card whose children are spaced s3 and padded s4.
 */
@Composable
fun FormSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    pre(title.isNotEmpty()) { "a form section needs a title" }
    Tokens.Space.let { s ->
        Column(verticalArrangement = Arrangement.spacedBy(s.s2)) {
            Eyebrow(title)
            Column(
                verticalArrangement = Arrangement.spacedBy(s.s3),
                modifier = Modifier.fillMaxWidth().chiefCard(Chief.colors).padding(s.s4),
            ) { content() }
        }
    }
}

// Editor for the agent's runs-per-day limit; a null value means no limit.
@Composable
fun LimitPane(page: AgentPageModel, model: AgentsModel, api: ChiefApi, agent: AgentSummary, done: () -> Unit) {
    val colors = Chief.colors
    val scope = rememberCoroutineScope()
    // A detail without limits gives an empty map, so saved below comes out null, which is shown as
    // no limit.
    val limits = page.detail?.limits ?: emptyMap()
    // Read once under the key cycles_per_day; Save compares the current value against this.
    val saved: Int? = remember { limits["cycles_per_day"] }
    // The state object itself is passed to limitPaneSave so the helper can read and reset it.
    val runsState = remember { mutableStateOf(saved) }
    var runs by runsState
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3), verticalAlignment = Alignment.CenterVertically) {
        // Minus is enabled only above 1, so stepping never reaches 0; when runs is null, 0 > 1 is
        // false and minus stays disabled.
        StepButton("−", "Fewer runs a day", (runs ?: 0) > 1) { runs = runs?.minus(1) }
        ChiefText(runs?.let { AdvancedWords.runs(it) } ?: "No limit", ChiefType.uiStrong, colors.text, Modifier.weight(1f))
        // Plus is enabled below 500 and treats null as 0, so from no limit one tap gives 1; from
        // 499 one tap gives 500, after which plus is disabled.
        StepButton("+", "More runs a day", (runs ?: 0) < 500) { runs = (runs ?: 0) + 1 }
    }
    // This button toggles between no limit and a limit of 1; the stepper then moves it from there.
    ChiefButton({ runs = if (runs == null) 1 else null }, ButtonKind.QUIET, true) { ButtonText(if (runs == null) "Set a limit" else "No limit") }
    ChiefText("Dollar spend is recorded, not a hard cap on every run.", ChiefType.small, colors.textMuted)
    page.notice?.takeIf { !it.ok }?.let { note -> SelectionContainer { ChiefText(note.words, ChiefType.small, colors.danger) } }
    val save: () -> Unit = { scope.launch { limitPaneSave(limits, page, api, agent, model, done, runsState) } }
    // Save is enabled only when runs differs from the value read at open, no edit is busy and the
    // detail has a revision; for example, saved 3, then plus and minus gives 3 again and Save
    // stays disabled.
    ChiefButton(save, ButtonKind.PRIMARY, false, true, runs != saved && "edit" !in page.busy && page.detail?.revision != null) { ButtonText("Save") }
}

/** What an agent does, and the words it must not break. */
@Composable
fun JobPane(
    page: AgentPageModel,
    model: AgentsModel,
    api: ChiefApi,
    agent: AgentSummary,
    done: () -> Unit,
) {
    // The pre check fails for any agent that is not STANDING.
    pre(agent.agentKind == AgentKind.STANDING) { "only a standing agent has a job" }
    val colors = Chief.colors
    val scope = rememberCoroutineScope()
    val detail = page.detail
    // The purpose falls back from the detail to the agent summary to an empty string, and is read
    // once.
    val originalPurpose = remember { detail?.purpose ?: agent.purpose ?: "" }
    // Standing words are joined with blank lines, so each rule is one paragraph in the editor,
    // matching the hint shown below it.
    val originalStanding =
        remember { (detail?.standingWords ?: emptyList()).joinToString("\n\n") }
    // Owner rules and agent notes together form the original rule list that the edit is measured
    // against.
    val originalRules =
        remember { (detail?.ownerRules ?: emptyList()) + (detail?.agentNotes ?: emptyList()) }

    var purpose by remember { mutableStateOf(originalPurpose) }
    var standing by remember { mutableStateOf(originalStanding) }

    // Rebuilt on every recomposition from the current text, so splits and text always reflect what
    // is typed now.
    val standingEdit = StandingWordsEdit(standing, originalRules)
    val firstSplit = standingEdit.splits.firstOrNull()
    // Checks run in order and only the first failing one is reported; for example, 40,001
    // characters of standing words with a valid purpose and no split gives "At most 40000
    // characters; this has 40001."
    val whyWeCannotSave = when {
        purpose.isBlank() -> "Say what it does."
        // The limit is checked on the trimmed purpose, so surrounding spaces do not count toward
        // the 300.
        purpose.trim().length > 300 -> "What it does may hold up to 300 characters."
        firstSplit != null -> StandingWordsEdit.splitWords(firstSplit)
        standing.length > 40_000 -> "At most 40000 characters; this has ${standing.length}."
        else -> null
    }
    // A field is left null when unchanged; purpose is compared after trimming, so whitespace-only
    // changes are not sent.
    val edit = if (whyWeCannotSave == null) {
        AgentEdit(
            purpose = purpose.trim().takeUnless { it == originalPurpose.trim() },
            responsibilities = standingEdit.text.takeUnless { standing == originalStanding },
        )
    } else {
        null
    }
    // Keyed on edit, so the lambda always saves the edit that was built in the latest composition.
    val revised = remember(edit, scope, page, api, agent, model, done) {
        {
            if (edit != null && !edit.isEmpty) {
                scope.launch {
                    // The save updates page.notice, which is read straight after it returns to
                    // decide whether to close.
                    page.saveSettings(edit, api, agent, model)
                    // The pane closes only once the save landed.
                    if (page.notice?.ok == true) done()
                }
            }
        }
    }

    ChiefText("What it does", ChiefType.compact, colors.text)
    ChiefField(
        value = purpose,
        onValueChange = { purpose = it },
        label = "What it does",
        modifier = Modifier.fillMaxWidth(),
    )

    ChiefText(
        "Your standing words",
        ChiefType.compact,
        colors.text,
        Modifier.padding(top = Tokens.Space.s2),
    )
    AgentsEditor(
        text = standing,
        onChange = { standing = it },
        placeholder = "Your standing words",
        minHeight = 140.dp,
    )
    ChiefText(
        "One rule per paragraph. Removed ones are revoked, and their history stays.",
        ChiefType.small,
        colors.textSecondary,
    )
    // The reason Save is disabled is shown right under the editor.
    whyWeCannotSave?.let { ChiefText(it, ChiefType.small, colors.danger) }

    page.notice?.takeUnless { it.ok }?.let {
        SelectionContainer { ChiefText(it.words, ChiefType.small, colors.danger) }
    }
    // Save needs a non-null, non-empty edit, no busy edit and a detail revision.
    ChiefButton(
        onClick = revised,
        kind = ButtonKind.PRIMARY,
        fullWidth = true,
        enabled = edit != null && !edit.isEmpty && !page.busy.contains("edit") &&
            detail?.revision != null,
    ) {
        ChiefText("Save", ChiefType.compact, Chief.colors.text)
    }
}

/**
 * Every row glyph is drawn at a fixed 32 dp.
 */
@Composable
fun RowGlyph(icon: ChiefIcon) {
    Glyph(icon, size = 32.dp)
}

// The engine pane of the agent settings screen: picks the harness and model an agent runs on.
@Composable
fun EnginePane(
    page: AgentPageModel,
    model: AgentsModel,
    api: ChiefApi,
    agent: AgentSummary,
    openPage: (String) -> Unit,
    done: () -> Unit,
) {
    val t = Chief.colors
    val scope = rememberCoroutineScope()
    val detail = page.detail
    val managed = detail?.managed
    val machines = model.machines
    val overview = model.overview
    // Only when the overview marks cloud as offered is the hosted option added.
    val hosted = overview?.yourChief?.cloudOffered == true
    // Harness ids keep the order of RUN_HARNESS_IDS and are kept when any machine lists a CLI of
    // that name whose present is not false, so a null present still counts.
    val offered = AgentDetail.RUN_HARNESS_IDS.filter { id -> machines.any { m -> m.clis.any { it.name == id && it.present != false } } }
    val order = offered + if (hosted) listOf("hosted") else emptyList()
    val lead = detail?.leadParts
    val leadHarness = lead?.first ?: ""
    val leadModelValue = lead?.second ?: ""
    // A lead harness that is not in ManagedAdvanced.HARNESSES starts as empty, meaning the
    // computer default.
    val initialHarness = remember { leadHarness.takeIf { it in ManagedAdvanced.HARNESSES } ?: "" }
    // A lead model is kept only with a kept harness and when it is non-blank and at most 120
    // characters; otherwise it starts empty.
    val initialModel = remember { leadModelValue.takeIf { initialHarness.isNotEmpty() && it.isNotBlank() && it.length <= 120 } ?: "" }
    // Both state objects are passed to enginePaneSetup so the helper can read and reset the
    // choice.
    val harnessState = remember { mutableStateOf(initialHarness) }
    val modelState = remember { mutableStateOf(initialModel) }
    var harness by harnessState
    var pickedModel by modelState
    val fullAccessNeeded = AgentAccessWords.codexNeedsFullAccess(managed)

    // Nothing offers a harness yet: say so, and offer no picker.
    if (order.isEmpty() && initialHarness.isEmpty()) {
        // Reached only when no harness is offered and none is configured; the pane then shows this
        // line and nothing else.
        ChiefText("None of your computers offers a harness for it yet.", ChiefType.small, t.textSecondary)
        return
    }

    // The configured harness stays offered even when no computer lists it;
    // the empty id follows the computer default.
    val menuOptions = buildList {
        // The empty id stands for following the computer's default harness.
        add("Follow computer default" to "")
        // A configured harness that no computer offers now is appended after the offered ones, so
        // it stays selectable.
        for (h in buildList { addAll(order); if (initialHarness.isNotEmpty() && initialHarness !in order) add(initialHarness) }) {
            // Codex gets the warning label when it needs full computer access; other ids take the
            // SetupWords name, or AgentsWords as fallback.
            add((if (h == "codex" && fullAccessNeeded) "Codex (needs full computer access)" else SetupWords.HARNESS_NAMES[h] ?: AgentsWords.harnessName(h)) to h)
        }
    }
    // Codex is disabled in the menu when it needs full access, unless it is already the chosen
    // harness.
    val flagged = if (fullAccessNeeded && harness != "codex") setOf("codex") else emptySet()
    // Changing harness clears the model, since the model lists differ per harness.
    val onHarness = remember { { id: String -> harness = id; pickedModel = "" } }
    AgentsMenuChoice("Runs on", menuOptions, harness, disabled = flagged, choose = onHarness)

    val chosenHarness = harness
    // Models every computer offers for the chosen harness, each marked whether
    // it ships with the harness; duplicates across computers are dropped.
    val offeredModels = if (chosenHarness != "claude" && chosenHarness != "codex") emptyList()
        else buildList {
            for (m in machines) {
                // Machines without a runnable entry for the chosen harness are skipped.
                val h = m.assistant?.harnesses?.firstOrNull { it.id == harness && it.runnable } ?: continue
                // The default id and any id outside the 1 to 100 character pattern are dropped;
                // each model is paired with whether its source is shipped.
                addAll(h.offeredModels.filter { it.id != "default" && Regex("^[A-Za-z0-9._/-]{1,100}$").matches(it.id) }
                    .map { it to (h.modelsSource == "shipped") })
            }
        }.distinctBy { it.first.id }
    val cli = harness

    // The model menu is offered only once a harness is chosen.
    if (cli.isNotEmpty()) {
        // A current model that no computer offers stays selectable.
        val models = buildList {
            // The empty id stands for the harness's own default model.
            add("Its default" to "")
            // A current model that no machine lists is put first after the default, so it can
            // still be seen and kept.
            if (pickedModel.isNotEmpty() && offeredModels.none { it.first.id == pickedModel }) add(pickedModel to pickedModel)
            addAll(offeredModels.map { (m, curated) -> SetupWords.modelLabel(m.label, curated) to m.id })
        }
        val onModel = remember { { id: String -> pickedModel = id } }
        AgentsMenuChoice("Model", models, pickedModel, choose = onModel)
    } else {
        ChiefText("Choose the harness it runs on to override its computer's default.", ChiefType.small, t.textSecondary)
    }

    // Codex with full computer access gets a warning.
    if (fullAccessNeeded) {
        ChiefText("Codex (needs full computer access)", ChiefType.small, t.textMuted)
    }

    // Only a failed notice is shown; a successful one is not repeated here.
    page.notice?.takeIf { !it.ok }?.let { notice ->
        SelectionContainer { ChiefText(notice.words, ChiefType.small, t.danger) }
    }

    // Saving is offered only when the choice differs from what is standing.
    val dirty = harness != initialHarness ||
        (harness.isNotEmpty() && pickedModel != initialModel)
    // Keyed on dirty, so a tap after the choice returns to its starting value does nothing.
    val save = remember(dirty, scope, page, api, agent, model, openPage, done) {
        {
            // Marking "setup" busy in the page disables Save until the call settles, so a second
            // tap cannot send twice.
            if (dirty) scope.launch { enginePaneSetup(page, api, agent, model, openPage, done, harnessState, modelState) }
        }
    }
    // The helper marks setup busy in the page, and that busy flag disables the button until the
    // call settles.
    ChiefButton(onClick = save, kind = ButtonKind.PRIMARY, fullWidth = true, enabled = dirty && "setup" !in page.busy) { ChiefText("Save") }
}

/** Advanced pane — the hub listing raw settings: engine override, daily run limit,
 * edit raw SKILL.md & learned memory, and memory & reading. */
@Composable
fun AdvancedPane(page: AgentPageModel, learned: LearnedHolder, api: ChiefApi, agent: AgentSummary, open: (AgentPane) -> Unit) {
    // Load the learned memory once; the raw files row shows its lesson count.
    LaunchedEffect(agent.id) { learned.loadOnce(api, agent) }
    // Every row reads from this detail, so the subtitles follow the latest loaded page.
    val detail = page.detail
    // A null limit makes the run limit row say no limit.
    val limit = detail?.limits?.get("cycles_per_day")
    // Rows are collected as composable lambdas so the engine row can be left out without a gap.
    val rows = buildList<@Composable () -> Unit> {
        // The engine override row appears only for a managed agent.
        if (detail?.managed != null) add {
            PageRow(
                title = "Engine override",
                subtitle = AdvancedWords.engine(detail),
                value = "Override \u203a",
                onClick = { open(AgentPane.Engine) },
            )
        }
        add {
            PageRow(
                title = "Daily run limit",
                subtitle = limit?.let { AdvancedWords.runs(it) } ?: "No limit",
                value = "Edit \u203a",
                onClick = { open(AgentPane.Limit) },
            )
        }
        // The lesson count is null until the learned memory has loaded, so the subtitle fills in
        // once loadOnce completes.
        add {
            PageRow(
                title = "Edit raw SKILL.md & learned memory",
                subtitle = AdvancedWords.raw(
                    detail?.memoryHeads?.map { it.name } ?: emptyList(),
                    learned.learned?.lessons?.size,
                ),
                value = "Open \u203a",
                onClick = { open(AgentPane.RawFiles) },
            )
        }
        add {
            PageRow(
                title = "Memory & reading \u203a",
                onClick = { open(AgentPane.MemoryReading) },
            )
        }
    }
    // ManageList draws the rows by invoking each lambda in the order added.
    ManageList(rows) { it() }
}
