/*
 * Flips one connection row's pause state through the model with a single suspend call.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentRowView

/// A pause toggle: flip [row]'s paused state.
internal class ToggleConnectionPause(
    private val model: AgentsModel, private val api: ChiefApi,
    private val row: AgentRowView,
) {
    suspend fun toggle() {
        // The target is taken from the row held since construction, so a row with paused true
        // sends false.
        model.setConnectionPaused(api, row, !row.paused)
    }
}
