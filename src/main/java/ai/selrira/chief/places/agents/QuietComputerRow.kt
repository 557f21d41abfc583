/*
 * Draws one computer together with its setups, passing the overview's chief and the model.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentsOverview
import ai.selrira.chief.client.places.ComputerView
import androidx.compose.runtime.Composable

class QuietComputerRow(private val overview: AgentsOverview, private val model: AgentsModel) {
  @Composable operator fun invoke(computer: ComputerView) {
    ComputerWithSetups(computer, overview.yourChief, model)
  }
}
