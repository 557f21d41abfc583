package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSummary

/// A run action: kick [summary] off once, now.
internal class RunAgentNow(
    private val model: AgentsModel, private val api: ChiefApi,
    private val summary: AgentSummary,
) {
    /**
     * Every call is passed straight to the model's runNow.
     */
    suspend fun run() {
        model.runNow(api, summary)
    }
}
