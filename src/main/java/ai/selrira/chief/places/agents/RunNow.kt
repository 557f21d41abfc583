package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.client.places.agentsPlace

/** "Run now": one facility call waking the agent. The reply is [AgentsWords.wake] of what the
 *  call handed back. */
public suspend fun ChiefApi.runNow(agent: AgentSummary) =
    AgentsWords.wake(agentsPlace.wake(agent.reference), agent.handle)
