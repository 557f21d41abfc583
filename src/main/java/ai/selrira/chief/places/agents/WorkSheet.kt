/*
 * Shows a sheet for editing the work one computer takes: two switches for this computer and a tick
 * per standing agent. The starting state is snapshotted from the machine and model when the sheet
 * opens. On each recomposition, ComputerWords.workChange compares that snapshot with the live
 * switch and tick state. Apply is enabled only for a non-empty change while the machine is not
 * busy, and it hands saveWork to act.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentKind
import ai.selrira.chief.client.places.FleetMachine
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
fun WorkSheet(
    machine: FleetMachine,
    machineName: String,
    model: AgentsModel,
    api: ChiefApi,
    act: (suspend () -> Unit) -> Unit,
    dismiss: () -> Unit,
) {
    val c = Chief.colors
    // What this computer takes at the moment the sheet opened.
    val standing = remember(machine.deviceId) { model.rows(AgentKind.STANDING).map { it.agent } }
    // With no work record, every standing agent counts as running; ids are lower-cased to match
    // chosen, so agents "A" and "b" give {"a","b"}.
    val current = remember(machine.deviceId) {
        standing.filter { machine.work?.runs(it.id) ?: true }.map { it.id.lowercase() }.toSet()
    }
    // A missing work record reads as on for both switches.
    val home = remember { mutableStateOf(machine.work?.takesAssistant ?: true) }
    val soloTouch = remember { mutableStateOf(machine.work?.wakesSessions ?: true) }
    // Ticked agents, by lower-cased id.
    val chosen = remember { mutableStateOf(current) }
    // Recomputed on every recomposition from the opening snapshot and the live state.
    val change = ComputerWords.workChange(machine, standing, current, home.value, soloTouch.value, chosen.value)
    // The busy key is "machine:" plus the lower-cased device id.
    val busyHere = model.busy.contains("machine:${machine.deviceId.lowercase()}")

    AgentsSheet(dismiss) {
        AgentsSheetHeader("The work $machineName takes", "Cancel", dismiss)
        FormSection("This computer") { WorkSwitches(c, home, soloTouch) }
        // The agent section is hidden when there are no standing agents.
        if (standing.isNotEmpty()) {
            FormSection("Agents with a job") { StandingSwitches(standing, chosen) }
        }
        // Only a notice whose ok is false is shown, and it is selectable.
        model.notice?.takeUnless { it.ok }?.let { n ->
            SelectionContainer {
                ChiefText(n.words, ChiefType.small, c.danger)
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Spacer(Modifier.weight(1f))
            ChiefButton(dismiss, ButtonKind.QUIET, true) { Text("Cancel") }
            // An empty change is rejected both by enabled and inside the click handler.
            ChiefButton(
                {
                    // The sheet closes only once the save landed; the model reads the list again.
                    if (!change.isEmpty) act { saveWork(model, api, machine, machineName, change, dismiss) }
                },
                ButtonKind.PRIMARY,
                true,
                enabled = !change.isEmpty && !busyHere,
            ) {
                Text(if (busyHere) "Updating…" else "Apply")
            }
        }
    }
}
