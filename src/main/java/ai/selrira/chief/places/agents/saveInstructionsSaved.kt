package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentInstructions
import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.client.places.agentsPlace
import ai.selrira.chief.client.places.saveInstructions

/** Save the agent's instruction files. */
suspend fun ChiefApi.saveInstructionsSaved(
    agent: AgentSummary,
    files: List<AgentInstructions.File>,
    baseVersion: Int?,
    key: String,
) = agentsPlace.saveInstructions(agent.reference, files, baseVersion, key)
