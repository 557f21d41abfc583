/*
 * Renames an agent's connection by handing the row view and new name to the model.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentRowView

private suspend fun renameAgentConnection(model: AgentsModel, api: ChiefApi, view: AgentRowView, name: String) =
    model.renameConnection(api, view, name)
