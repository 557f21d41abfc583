/*
 * Loads an agent's detail by delegating directly to the page model's load.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSummary

private suspend fun loadAgentDetail(page: AgentPageModel, api: ChiefApi, agent: AgentSummary) = page.load(api, agent)
