/*
 * Packages an agent rename as a suspend action that forwards the stored API client, chiefAgent and
 * name to model.renameAgent on every invocation.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi

/**
 * All four properties are read-only, so renaming to a different value needs a new instance.
 */
internal class ComputerPageRenameAgentAction(
    val model: AgentsModel,
    val api: ChiefApi,
    val chiefAgent: String,
    val name: String,
) : suspend () -> Unit {
    /**
     * name reaches renameAgent exactly as captured.
     */
    override suspend operator fun invoke(): Unit {
        model.renameAgent(api, chiefAgent, name)
    }
}
