package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentRowView

/**
 * Flip one connection between paused and running.
 *
 * Takes the new state from the rendered row ([AgentRowView.paused]), so the click undoes what
 * the operator saw.
 */
suspend fun toggleConnectionPaused(model: AgentsModel, api: ChiefApi, view: AgentRowView) {
    // Sends the opposite of the row as drawn, not of a re-read state.
    model.setConnectionPaused(api, view, !view.paused)
}
