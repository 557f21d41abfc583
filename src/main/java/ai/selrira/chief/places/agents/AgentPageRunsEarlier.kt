/*
 * Passes the row's agent to the model's earlierRuns and returns its result.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi

suspend fun AgentPageModel.agentPageRunsEarlier(api: ChiefApi, row: AgentRow) = earlierRuns(api, row.agent)
