/*
 * Renders the quiet computers as a managed list, keyed by deviceId.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentsOverview
import ai.selrira.chief.client.places.ComputerView
import ai.selrira.chief.theme.ManageList
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

class QuietComputersSection(private val quiet: List<ComputerView>, private val overview: AgentsOverview, private val model: AgentsModel) {
  @Composable operator fun invoke(scope: ColumnScope) {
    ManageList(quiet, itemKey = { it.deviceId }) { computer ->
        QuietComputerRow(overview, model)(computer)
    }
  }
}
