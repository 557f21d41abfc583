package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.SystemAgent
import ai.selrira.chief.client.places.SystemKey

/// A rename action: rename [key]'s system agent [agent] to [name] through the model.
internal class RenameSystemAgentAction(
    private val model: AgentsModel, private val api: ChiefApi,
    private val key: SystemKey, private val agent: SystemAgent, private val name: String,
) {
    /**
     * The target name is fixed at construction; renaming to another name needs a new action.
     */
    suspend fun rename() {
        model.renameSystemAgent(api, key, agent, name)
    }
}
