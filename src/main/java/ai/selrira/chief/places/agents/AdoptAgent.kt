/*
 * Adopts an agent in two ways: a private overload hands the work to the page model, while the
 * public one sends a setup change carrying the caller's revision and returns a note naming the
 * agent's handle.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.client.places.ManagedSetupChange
import ai.selrira.chief.client.places.agentsPlace
import ai.selrira.chief.client.places.setup

private suspend fun adoptAgent(page: AgentPageModel, api: ChiefApi, agent: AgentSummary, model: AgentsModel) =
    page.adopt(api, agent, model)

/** Adopts an agent into Chief management and returns the confirmation note. */
suspend fun adoptAgent(
    api: ChiefApi,
    agent: AgentSummary,
    revision: Int,
): String {
    val change =
        ManagedSetupChange(
            agent = agent.reference,
            expectedRevision = revision,
        ).apply { adopt = true }
    // If setup throws, the exception propagates and no note is returned.
    api.agentsPlace.setup(change)
    return "${agent.handle} is Chief-managed now. Give it what it needs, then finish its setup."
}
