/*
 * Draws an agent row whose click opens that agent by its id.
 */
package ai.selrira.chief.places.agents

import androidx.compose.runtime.Composable

class OlderServerRow(private val model: AgentsModel) {
  @Composable operator fun invoke(row: AgentRow) {
    AgentRowView(row) { model.openAgent(row.id) }
  }
}
