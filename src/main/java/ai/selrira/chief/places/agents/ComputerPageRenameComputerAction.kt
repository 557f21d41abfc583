/*
 * Packages a computer rename as a suspend action that forwards the stored API client, deviceId and
 * name to model.renameComputer on every invocation.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi

/**
 * deviceId and name are fixed at construction, so each new name needs its own instance.
 */
internal class ComputerPageRenameComputerAction(
    val model: AgentsModel,
    val api: ChiefApi,
    val deviceId: String,
    val name: String,
) : suspend () -> Unit {
    /**
     * name is passed to renameComputer unchanged.
     */
    override suspend operator fun invoke(): Unit {
        model.renameComputer(api, deviceId, name)
    }
}
