package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentKind
import ai.selrira.chief.client.places.FleetMachine
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.text.selection.SelectionContainer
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
    val current = remember(machine.deviceId) {
        // A machine with no work record counts as running every standing agent. Ids are
        // lower-cased so ticking and comparing ignore case.
        standing.filter { machine.work?.runs(it.id) ?: true }.map { it.id.lowercase() }.toSet()
    }
    // With no work record, both machine switches start on.
    val home = remember { mutableStateOf(machine.work?.takesAssistant ?: true) }
    val soloTouch = remember { mutableStateOf(machine.work?.wakesSessions ?: true) }
    // Ticked agents, by lower-cased id.
    val chosen = remember { mutableStateOf(current) }
    // Rebuilt on every recomposition from the current ticks and switches, so Apply's enabled state
    // always reflects the latest edits.
    val change = ComputerWords.workChange(machine, standing, current, home.value, soloTouch.value, chosen.value)
    // Busy keys use the lower-cased device id, so a machine already being updated disables Apply
    // here.
    val busyHere = model.busy.contains("machine:${machine.deviceId.lowercase()}")

    AgentsSheet(dismiss) {
        AgentsSheetHeader("The work $machineName takes", "Cancel", dismiss)
        FormSection("This computer") {
            CheckRow("Chief shows up here", home.value) { home.value = it }
            CheckRow("Reach sessions directly (solo dashboard)", soloTouch.value, soloTouch.value) {
                soloTouch.value = it
            }
        }
        if (standing.isNotEmpty()) {
            FormSection("Agents with a job") {
                standing.forEach { a ->
                    val on = a.id.lowercase() in chosen.value
                    val toggle = { v: Boolean ->
                        val key = a.id.lowercase()
                        chosen.value = if (v) chosen.value + key else chosen.value - key
                    }
                    CheckRow(
                        a.name.ifBlank { a.id }, on, !on,
                        note = a.schedule.ifBlank { null }, onChange = toggle,
                    )
                }
            }
        }
        // Only failed notices are shown, and they are selectable so the text can be copied.
        model.notice?.takeUnless { it.ok }?.let { n ->
            SelectionContainer {
                Text(n.text, style = Tokens.Type.body13, color = c.errFg)
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Spacer(Modifier.weight(1f))
            ChiefButton(dismiss, ButtonKind.QUIET, true) { Text("Cancel") }
            ChiefButton(
                {
                    if (!change.isEmpty()) {
                        act {
                            val ok = model.setWork(api, machine, change)
                            // The sheet closes only on success, but the wait and reload below run
                            // either way.
                            if (ok) dismiss()
                            // Wait until the fleet lists the target machine, then reload.
                            val target = change.place.lowercase()
                            awaitTick("the machines") {
                                model.status(api)
                                // "!= false" also ends the wait when the fleet or its machine list
                                // is null, not only when the target appears.
                                model.fleet?.machines?.any { m -> m.deviceId.lowercase() == target } != false
                            }
                            model.load(api)
                        }
                    }
                },
                ButtonKind.PRIMARY,
                true,
                enabled = !change.isEmpty() && !busyHere,
            ) {
                Text(if (busyHere) "Updating…" else "Apply")
            }
        }
    }
}
