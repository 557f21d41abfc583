package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.SystemAgent
import ai.selrira.chief.client.places.SystemKey
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

// MARK: - SYSTEM-ROW CONTENT (a kind-dispatched subview)
// One Your Agents row: a `YourAgent.Job` row renders as a [JobRow], a `YourAgent.System`
// row as a [SystemAgentRow] whose rename action marks that key+agent pair as being renamed.
@Composable
internal fun SystemRowContent(
    row: YourAgent,
    model: AgentsModel,
    api: ChiefApi,
    scope: CoroutineScope,
    renaming: MutableState<Pair<SystemKey, SystemAgent>?>,
) {
    when (row) {
        is YourAgent.Job -> JobRow(row.row, model, api, scope)
        is YourAgent.System -> {
            // Both values are read once per composition of this row and captured by the rename
            // lambda.
            val system = row.system
            val agent = row.agent
            // Keyed on the row: stable while that row is unchanged, a fresh lambda when it changes.
            val onRename = remember(row) { { renaming.value = system to agent } }
            // Rename only records the pair in `renaming`; the rename itself happens wherever that
            // state is read.
            SystemAgentRow(system, agent, model, api, onRename)
        }
    }
}
