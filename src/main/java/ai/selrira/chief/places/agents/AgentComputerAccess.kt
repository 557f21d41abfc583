/*
 * Lets a user choose how much an agent may do on a computer: only its own tools, or full access
 * through a chosen harness on a chosen computer. AgentComputerAccessSheet keeps the choices in
 * remembered state. It shows either the choice screen or, after Save with full access chosen, a
 * warning screen whose confirm button is the only path to a Full change. AccessFrame places either
 * screen inline or in a sheet of its own, and AccessSaveFeedback turns an AccessSaveStatus into a
 * failure line and a retry button. onReview hears "intent" and then "ready" with the same cycle
 * value.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentComputerAccess
import ai.selrira.chief.client.places.ComputerAccessChange
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion

/** Lays the content out in place, or in a sheet of its own. */
@Composable
fun AccessFrame(inPlace: Boolean, onClose: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // Either way the content runs in a ColumnScope: inline it gets a full-width column spaced by
    // Tokens.Space.s4, otherwise AgentsSheet receives it together with onClose.
    if (inPlace) Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s4),
        horizontalAlignment = Alignment.Start,
        content = content,
    ) else AgentsSheet(onClose, content)
}

/**
 * Shows the outcome of a save: nothing for a null status, otherwise the failure text and a retry
 * button, each only when present.
 */
@Composable
fun AccessSaveFeedback(status: AccessSaveStatus?) {
    // The polite live region lets accessibility services announce a new failure without cutting
    // off speech already under way.
    status?.failure?.let { message ->
        ChiefText(message, ChiefType.small, Chief.colors.textSecondary, Modifier.semantics { liveRegion = LiveRegionMode.Polite })
    }
    // The retry button appears whenever a retry callback is set, but it stays disabled while a
    // save is running.
    status?.retry?.let { retry ->
        ChiefButton(
            onClick = retry,
            kind = ButtonKind.SECONDARY,
            enabled = !status.saving,
        ) {
            // An unsettled status offers to repeat the same save; otherwise the user is sent back
            // to look over the current choices.
            ButtonText(if (status.unsettled) "Retry save" else "Review the current choices")
        }
    }
}

/** Chooses how much an agent may do on a computer; full access is given only after its warning is read. */
@Composable
fun AgentComputerAccessSheet(
    agent: String,
    access: AgentComputerAccess?,
    computers: List<AccessComputer>,
    /** A second choice of computer to start on. */
    fallbackDeviceId: String?,
    dismiss: () -> Unit,
    /** Opens on full access through this harness. */
    harness: String? = null,
    status: AccessSaveStatus? = null,
    /** Shows the content in the host's own sheet rather than a new one. */
    inPlace: Boolean = false,
    /** Reviewed warning words for a computer and harness; shown in place of the default words when they differ. */
    reviewedWords: ((deviceId: String, harness: String) -> String?)? = null,
    /** Told when a warning is asked for ("intent") and once it has been shown ("ready"). */
    onReview: ((stage: String, cycle: Long) -> Unit)? = null,
    save: (ComputerAccessChange) -> Unit,
) {
    // A null status counts as not saving and not locked.
    val saving = status?.saving == true
    val locked = status?.locked == true
    // While a save runs, close does nothing, so the sheet can't be closed mid-save; keying on
    // saving rebuilds the lambda once the save ends.
    val close = remember(saving, dismiss) { { if (!saving) dismiss() } }
    pre(agent.isNotEmpty()) { "an agent by name" }
    val c = Chief.colors
    // With no keys this runs once, so later changes to computers or access don't move the starting
    // computer; the saved device is offered before the fallback.
    val initialComputer = remember {
        AccessComputer.starting(computers, listOf(access?.deviceId, fallbackDeviceId))
    }
    // Opens on full access when it is already granted or when a harness was passed in.
    var full by remember { mutableStateOf(access?.full == true || harness != null) }
    // An empty id matches no computer, so selectedComputer stays null until the user picks one.
    var deviceId by remember { mutableStateOf(initialComputer?.id ?: "") }
    // Chooses the first that is set: the passed harness, the saved one, the starting computer's
    // first harness, then "claude".
    var harnessName by remember { mutableStateOf(harness ?: access?.harness ?: initialComputer?.harnesses?.firstOrNull() ?: "claude") }
    var warning by remember { mutableStateOf(false) }
    var warningCycle by remember { mutableStateOf(0L) }
    // Looked up again on every composition, so a computer that leaves the list makes this null.
    val selectedComputer = computers.firstOrNull { it.id == deviceId }
    AccessFrame(inPlace, close) {
        // The warning needs the computer to still offer the harness; if not, the choice screen
        // shows even while warning is true.
        if (warning && selectedComputer != null && harnessName in selectedComputer.harnesses) {
            // Reports "ready" only after a frame has shown the warning.
            LaunchedEffect(warningCycle) {
                // Keyed on warningCycle, so each new request reports once; waiting one frame means
                // the warning has been drawn before "ready" is sent.
                if (onReview != null) { withFrameNanos { }; onReview("ready", warningCycle) }
            }
            // The duration resets to the first entry of LASTS whenever the computer or harness
            // changes.
            var last by remember(selectedComputer.id, harnessName) { mutableStateOf(AgentAccessWords.LASTS.first().second) }
            val sentence = AgentAccessWords.shown(agent, selectedComputer.name, harnessName)
            val reviewed = reviewedWords?.invoke(selectedComputer.id, harnessName)
            if (!saving) ChiefButton({ warning = false }, ButtonKind.QUIET, true) {
                ButtonText("Not now")
            }
            ChiefText(AgentAccessWords.title(agent), ChiefType.heading, c.text)
            // Reviewed words are shown only when they are set and differ from the default
            // sentence; otherwise the default words and the two notes appear.
            if (reviewed != null && reviewed != sentence) {
                ChiefText(reviewed, ChiefType.body, c.text)
            } else {
                ChiefText(AgentAccessWords.words(agent, selectedComputer.name, harnessName), ChiefType.body, c.text)
                ChiefText("Chief records who asked, their exact words, which machine and account, the start and stop, the report and each Chief tool call. It can't show what a script ran, what changed on the computer, network use, or what a shell erased.", ChiefType.small, c.textSecondary)
                ChiefText("You can turn it off at any time. That stops a run it has under way, though a program that run set going on its own may keep going.", ChiefType.small, c.textSecondary)
            }
            ChiefText("For how long", ChiefType.small, c.textSecondary)
            AgentsSegmented(AgentAccessWords.LASTS, last, !locked) { last = it }
            // With no status the sheet closes before save runs; with a status it stays open so
            // AccessSaveFeedback can report. The saved text is the words shown: the reviewed ones
            // if set, else the default sentence.
            ChiefButton({
                if (status == null) dismiss()
                save(ComputerAccessChange.Full(selectedComputer.id, harnessName, last, reviewed ?: sentence))
            }, kind = ButtonKind.PRIMARY, fullWidth = true, enabled = !locked && (status == null || status.ready)) {
                ButtonText(if (status?.saving == true) "Saving…" else AgentAccessWords.button(agent, selectedComputer.name))
            }
            AccessSaveFeedback(status)
            // Both "Not now" buttons are hidden during a save, so the warning can't be left while
            // it is written.
            if (!saving) ChiefButton({ warning = false }, kind = ButtonKind.QUIET) { ButtonText("Not now") }
        } else {
            // While saving, the header leaves out its "Not now" action, matching close being
            // disabled.
            if (saving && !inPlace) ChiefText(agent, ChiefType.heading, c.text)
            else if (!inPlace) AgentsSheetHeader(agent, "Not now", close)
            ChiefText("How much may it do on a computer?", ChiefType.subheading, c.text)
            val choices = listOf("Only what you give it here" to false, "Full computer access" to true)
            AgentsSegmented(choices, full, !locked) { full = it }
            if (!full) {
                ChiefText("It uses only Chief's tools, the caps you give it here and its own memory. It runs on a harness release that Chief has checked holds it to those, or in Chief in the cloud.", ChiefType.small, c.textSecondary)
                // Only shown when access is currently full, since only then does this choice turn
                // something off.
                if (access?.full == true) ChiefText(
                    "Turning it off stops a run it has under way, and it goes back to how it ran before: the same harness, model and computer.",
                    ChiefType.small, c.textSecondary)
            }
            if (full) {
                if (computers.isEmpty()) {
                    ChiefText("None of your computers has Claude Code or Codex with an updated Chief yet.", ChiefType.small, c.textSecondary)
                } else {
                    // The placeholder with an empty id is listed only while no computer is
                    // selected.
                    val computerOptions =
                        (if (selectedComputer == null) listOf("Choose a computer" to "") else emptyList()) +
                            computers.map { it.name to it.id }
                    // Ids not in computers, such as the placeholder, are ignored. Switching keeps
                    // the harness if the new computer offers it, otherwise it takes that
                    // computer's first harness.
                    AgentsMenuChoice("Computer", computerOptions, selectedComputer?.id ?: "", !locked) { nextId ->
                        computers.firstOrNull { it.id == nextId }?.let { next ->
                            deviceId = nextId
                            if (harnessName !in next.harnesses) harnessName = next.harnesses.first()
                        }
                    }
                    selectedComputer?.let { computer ->
                        val names = computer.harnesses.map { AgentAccessWords.harnessName(it) to it }
                        AgentsMenuChoice(
                            "Through",
                            names,
                            if (harnessName in computer.harnesses) harnessName else computer.harnesses.first(),
                            !locked,
                        ) { harnessName = it }
                    }
                    ChiefText("It works there the way that harness does when you run it yourself. You'll read what that means before it's given.", ChiefType.small, c.textSecondary)
                }
            }
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                Spacer(Modifier.weight(1f))
                ChiefButton(
                    {
                        // A restricted choice saves at once, while a full choice must go through
                        // the warning. elapsedRealtime tags this request, and "intent" is sent
                        // before the warning is shown.
                        if (!full) {
                            if (status == null) dismiss()
                            save(ComputerAccessChange.Restricted)
                        } else if (selectedComputer?.harnesses?.contains(harnessName) == true) {
                            warningCycle = SystemClock.elapsedRealtime()
                            onReview?.invoke("intent", warningCycle)
                            warning = true
                        }
                    },
                    kind = ButtonKind.PRIMARY,
                    enabled = !locked && (status == null || status.ready) &&
                        (!full || (selectedComputer != null && harnessName in selectedComputer.harnesses)),
                ) {
                    // "Saving…" appears here only outside the warning, since the warning's own
                    // button shows it there.
                    ButtonText(if (status?.saving == true && !warning) "Saving…" else "Save")
                }
            }
            AccessSaveFeedback(status)
        }
    }
}
