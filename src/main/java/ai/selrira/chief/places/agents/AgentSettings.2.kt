package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentKind
import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.client.places.capCards
import ai.selrira.chief.client.places.managed
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import android.text.format.DateFormat
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerDefaults
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.launch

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

    val colors = Chief.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val detail = page.detail
    val managed = detail?.managed

    // The baseline is what the agent has now; edits are measured against it.
    val baseline = remember { ScheduleDraft.of(detail) }
    var draft by remember { mutableStateOf(baseline) }
    val saving = remember { mutableStateOf(false) }

    // The picker seeds once from the baseline; its hour and minute are read back into the draft below.
    val pickerState = rememberTimePickerState(
        initialHour = baseline.hour,
        initialMinute = baseline.minute,
        is24Hour = DateFormat.is24HourFormat(context),
    )

    // The draft never holds the picker's time on its own, so the picker's hour and minute are
    // folded in on every recomposition. Every check and the save below read this merged value, not
    // the draft.
    val timedNow = draft.copy(hour = pickerState.hour, minute = pickerState.minute)
    // A schedule edit only counts when the draft has no problem, so an invalid schedule never
    // enables the button.
    val scheduleMoved = timedNow.problem == null && timedNow.scheduleChanged(baseline)
    // The wake setting is compared on its own, so changing only the wake switch still allows a
    // save.
    val wakesMoved = timedNow.wakes != baseline.wakes

    // Whether a managed agent has an inbox card that is switched on.
    val hasLiveInbox = managed != null && (detail?.capCards ?: emptyList()).any { it.isInbox && !it.isDisabled }

    // The current choice is read from the merged value, but a new pick goes into the draft so the
    // picker's time is not overwritten.
    ScheduleChoice(timedNow.repeat) { picked -> draft = draft.copy(repeat = picked) }

    // The kept option shows the agent's current schedule text, with a fallback when the detail has
    // not loaded.
    if (timedNow.repeat == Repeat.KEPT) {
        ChiefText(
            detail?.schedule ?: "Its schedule, kept as it is.",
            ChiefType.small,
            colors.textSecondary,
        )
    }

    // The picker is hidden for the other options, but its state lives on, so its time is still
    // part of the merged value.
    if (timedNow.repeat == Repeat.DAILY || timedNow.repeat == Repeat.WEEKDAYS || timedNow.repeat == Repeat.WEEKLY) {
        // Weekly also asks which days.
        if (timedNow.repeat == Repeat.WEEKLY) {
            AgentsFlowRow {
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

    AgentsSwitchRow(
        title = "Also wake when @mentioned or emailed",
        words = ScheduleWords.wakeWords(agent.handle),
        on = timedNow.wakes,
        change = { picked -> draft = draft.copy(wakes = picked) },
    )

    timedNow.problem?.let { ChiefText(it, ChiefType.small, colors.danger) }
    // Only failed notices are shown here. They are selectable so the words can be copied.
    page.notice?.takeIf { !it.ok }?.let { notice ->
        SelectionContainer { ChiefText(notice.words, ChiefType.small, colors.danger) }
    }

    // The button is enabled only when nothing is saving, the draft has no problem, the schedule or
    // the wake setting changed, and the agent's revision is known.
    ChiefButton(
        onClick = remember(scope, scheduleMoved, timedNow, detail, managed, page, api, agent, model, openPage, baseline, wakesMoved, hasLiveInbox, done) {
            {
                // This is set before the launch so a second tap is blocked at once. The save
                // clears it even if a step throws.
                saving.value = true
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
