/*
 * Makes the same resumeConnection call as ResumeConnectionAction, keyed by the agent and the shown
 * computer's name, for use from a menu.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.ComputerView

internal class ResumeConnectionMenuAction(
    private val model: AgentsModel, private val api: ChiefApi, private val agent: String,
    private val shown: ComputerView
) {
    suspend operator fun invoke() {
        model.resumeConnection(api, agent, shown.name)
    }
}
