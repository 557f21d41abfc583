/*
 * Reloads one agent's page model and returns whatever page.load gives back.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSummary

internal suspend fun computerAccessSubmitReload(
    page: AgentPageModel,
    api: ChiefApi,
    agent: AgentSummary,
) = page.load(api, agent)
