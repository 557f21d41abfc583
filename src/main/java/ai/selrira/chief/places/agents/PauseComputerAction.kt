/*
 * Pauses the shown computer by name through the agents model, with an optional end time.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.ComputerView

import java.time.Instant

internal class PauseComputerAction(
    private val model: AgentsModel, private val api: ChiefApi, private val deviceId: String,
    private val shown: ComputerView, private val seconds: Long?
) {
    suspend operator fun invoke() {
        val name = shown.name
        // A null seconds passes a null end time; 90 gives the current instant plus 90 seconds.
        val until: Instant? = seconds?.let { Instant.now().plusSeconds(it) }
        model.pauseComputer(api, deviceId, name, until)
    }
}
