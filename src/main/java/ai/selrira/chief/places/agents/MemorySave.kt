package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentMemoryHead
import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.client.places.agentsPlace
import ai.selrira.chief.client.places.correctMemory

import androidx.compose.runtime.MutableState

/**
 * Write the pane's text to Chief as a correction of the memory file at the given version.
 */
internal suspend fun memorySave(
    api: ChiefApi,
    agent: AgentSummary,
    head: AgentMemoryHead,
    version: Int,
    text: MutableState<String>,
) = api.agentsPlace.correctMemory(agent.reference, head.name, text.value, version)
