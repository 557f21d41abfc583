/*
 * Renders the given computers as a managed list, drawing each one as an agents row with the shared
 * overview and model.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentsOverview
import ai.selrira.chief.client.places.ComputerView
import ai.selrira.chief.theme.ManageList
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

class ComputersListSection(private val computers: List<ComputerView>, private val overview: AgentsOverview, private val model: AgentsModel) {
  @Composable operator fun invoke(scope: ColumnScope) {
    // Each item is keyed by its deviceId, so two computers with the same deviceId share one key.
    ManageList(computers, itemKey = { it.deviceId }) { computer ->
        AgentsComputerRow(computer, overview, model)
    }
  }
}
