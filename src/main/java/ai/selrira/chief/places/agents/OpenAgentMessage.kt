/*
 * Fetches the agent's conversation from the page model and opens it only when the result is
 * non-null.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSummary

internal suspend fun openAgentMessage(page: AgentPageModel, api: ChiefApi, agent: AgentSummary, openConversation: (String) -> Unit) =
    page.conversation(api, agent)?.let(openConversation)
