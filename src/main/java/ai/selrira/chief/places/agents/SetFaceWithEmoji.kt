package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSummary
import kotlinx.coroutines.CoroutineScope

/** Persists the given emoji as the agent's avatar face. */
internal fun setFaceWithEmoji(model: AgentsModel, api: ChiefApi, agent: AgentSummary, emoji: String): suspend CoroutineScope.() -> Unit = {
    model.setFace(api, agent, emoji)
}
