/*
 * Invoking it asks the model to rename this row's connection to name through api, as one suspend
 * call.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentRowView

private class RenameConnectionAction(
    private val model: AgentsModel,
    private val api: ChiefApi,
    private val row: AgentRowView,
    private val name: String,
) {
    suspend operator fun invoke() {
        model.renameConnection(api, row, name)
    }
}
