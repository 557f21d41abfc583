/*
 * Passes one row's removal, with its caps flag, straight to the agents model.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentRowView

// ── remove the agent ───────────────────────────────────────────────

internal suspend fun removeAgentRow(
    model: AgentsModel,
    api: ChiefApi,
    row: AgentRowView,
    caps: Boolean,
) {
    model.remove(api, row, caps)
}
