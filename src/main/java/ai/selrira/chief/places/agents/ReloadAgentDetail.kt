/*
 * Reloads agent detail with the same page.load call that loadAgentDetail uses.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSummary

private suspend fun reloadAgentDetail(page: AgentPageModel, api: ChiefApi, agent: AgentSummary) = page.load(api, agent)
