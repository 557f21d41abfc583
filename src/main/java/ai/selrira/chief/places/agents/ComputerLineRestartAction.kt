/*
 * Bundles a restart of one computer as a suspend action. Running it hands the API client and the
 * captured view's deviceId to model.restartComputer.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.ComputerView

internal class ComputerLineRestartAction(
    val model: AgentsModel,
    val api: ChiefApi,
    val computer: ComputerView,
) : suspend () -> Unit {
    override suspend operator fun invoke(): Unit {
        model.restartComputer(api, computer.deviceId)
    }
}
