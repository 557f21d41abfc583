package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSummary
import kotlinx.coroutines.CoroutineScope

/** Clears the agent's avatar face. */
internal fun setFaceWithoutEmoji(model: AgentsModel, api: ChiefApi, agent: AgentSummary): suspend CoroutineScope.() -> Unit = {
    model.setFace(api, agent, null)
}
