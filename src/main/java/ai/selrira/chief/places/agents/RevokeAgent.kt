package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSummary

/// A revoke action: revoke [summary]'s connection, with the `wipe` flag given per call.
internal class RevokeAgent(
    private val model: AgentsModel, private val summary: AgentSummary,
    private val api: ChiefApi,
) {
    /**
     * wipe is chosen per call, so one action serves both revoke variants.
     */
    suspend fun revoke(wipe: Boolean) {
        model.revoke(summary, wipe, api)
    }
}
