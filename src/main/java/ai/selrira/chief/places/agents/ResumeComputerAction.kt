/*
 * Resumes the shown computer by handing the device id and the computer's name to the agents model
 * with the API client.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.ComputerView

internal class ResumeComputerAction(
    private val model: AgentsModel, private val api: ChiefApi,
    private val deviceId: String, private val shown: ComputerView
) {
    suspend operator fun invoke() {
        model.resumeComputer(api, deviceId, shown.name)
    }
}
