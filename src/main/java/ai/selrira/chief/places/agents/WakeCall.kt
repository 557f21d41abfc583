package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.client.places.FleetMachine
import ai.selrira.chief.client.places.agentsPlace

/** Wakes the agent, on the given machine and harness when named, and words the outcome. */
suspend fun wakeCall(
    api: ChiefApi,
    agent: AgentSummary,
    machine: FleetMachine?,
    harness: String?,
) = api.agentsPlace.wake(
    agent = agent.reference,
    deviceId = machine?.deviceId,
    harness = harness,
).let { AgentsWords.wake(it, agent.handle) }
