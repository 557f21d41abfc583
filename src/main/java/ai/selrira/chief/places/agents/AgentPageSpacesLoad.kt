/*
 * Forwards to the model's load with the api and the agent summary.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSummary

suspend fun AgentPageModel.agentPageSpacesLoad(api: ChiefApi, summary: AgentSummary) = load(api, summary)
