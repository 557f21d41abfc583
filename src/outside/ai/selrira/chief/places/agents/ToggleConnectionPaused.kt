/*
 * Flips a connection row's paused flag and asks AgentsModel to apply the new value through the
 * API.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentRowView

private suspend fun toggleConnectionPaused(model: AgentsModel, api: ChiefApi, view: AgentRowView) {
    val paused = !(view.paused)
    model.setConnectionPaused(api, view, paused)
}
