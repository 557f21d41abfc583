/*
 * Small handlers for the computer page. Four of them close the sheet by setting the shared
 * MutableState to NONE. Two start a rename through the caller's launcher e, which runs the suspend
 * block it is given. Nothing is kept here beyond the state and model passed in.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentRowView
import ai.selrira.chief.client.places.AgentsPlaceApi
import ai.selrira.chief.client.places.ComputerView
import ai.selrira.chief.client.places.FleetMachine
import ai.selrira.chief.client.places.RowKind
import ai.selrira.chief.client.places.RowRemove
import ai.selrira.chief.contract.pre
import ai.selrira.chief.theme.DetailLine
import ai.selrira.chief.theme.FixLine
import ai.selrira.chief.theme.UndoSecond
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading

/**
 * Any composable reading this state sees the sheet hidden on its next recomposition.
 */
private fun closeSheet1(sheet: MutableState<ComputerSheet>) { sheet.value = ComputerSheet.NONE }

private fun closeSheet2(sheet: MutableState<ComputerSheet>) { sheet.value = ComputerSheet.NONE }

/**
 * Runs renameAgent inside e, and only after it returns announces "Renamed" on success or the
 * result's fix text otherwise.
 */
private fun onNameChosen1(e: (suspend () -> Unit) -> Unit, model: AgentsModel, api: ChiefApi, ref: String?, name: String) {
            e {
                val result = model.renameAgent(api, ref, name)
                // Renamed for everyone, or the card says it would not take.
                Motion.announce(if (result.isOk) "Renamed" else result.fix)
            }
        }

private fun closeSheet3(sheet: MutableState<ComputerSheet>) { sheet.value = ComputerSheet.NONE }

/**
 * Does the same rename through e, but drops the result and announces nothing.
 */
private fun onNameChosen2(e: (suspend () -> Unit) -> Unit, model: AgentsModel, api: ChiefApi, ref: String?, name: String) {
            e { model.renameAgent(api, ref, name) }
        }

private fun closeSheet4(sheet: MutableState<ComputerSheet>) { sheet.value = ComputerSheet.NONE }

