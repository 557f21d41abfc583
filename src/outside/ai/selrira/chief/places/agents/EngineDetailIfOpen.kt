/*
 * Shows an engine's detail only while the shared open state holds that row's harness.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentsPlaceApi
import ai.selrira.chief.client.places.WorkView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun EngineDetailIfOpen(
    row: WorkView.Row,
    api: AgentsPlaceApi,
    busy: Boolean,
    send: suspend (ChiefCommand) -> Unit,
    openState: MutableState<String?>,
) {
    // A null open state matches no row, so no detail shows.
    if (openState.value == row.harness) {
        // The detail is enabled only while not busy.
        EngineDetail(api, row, !busy, send)
    }
}
