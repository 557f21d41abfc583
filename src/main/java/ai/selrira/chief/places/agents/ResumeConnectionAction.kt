/*
 * Resumes a connection by passing the agent and the shown computer's name to the agents model's
 * resumeConnection with the API client.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.ComputerView

internal class ResumeConnectionAction(
    private val model: AgentsModel, private val api: ChiefApi, private val agent: String,
    private val shown: ComputerView
) {
    suspend operator fun invoke() {
        model.resumeConnection(api, agent, shown.name)
    }
}
