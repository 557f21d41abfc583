/*
 * Bundles a resume of one computer as a suspend action. Running it passes the API client, deviceId
 * and name from the captured view to model.resumeComputer.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.ComputerView

internal class ComputerLineResumeAction(
    val model: AgentsModel,
    val api: ChiefApi,
    val computer: ComputerView,
) : suspend () -> Unit {
    override suspend operator fun invoke(): Unit {
        model.resumeComputer(api, computer.deviceId, computer.name)
    }
}
