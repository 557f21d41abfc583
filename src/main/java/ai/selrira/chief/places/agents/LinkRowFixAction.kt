/*
 * Resumes one agent row's connection through the model and the API.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentRowView

class LinkRowFixAction(private val model: AgentsModel, private val api: ChiefApi, private val row: AgentRowView) {
  /**
   * This is a suspend call, so it must run inside a coroutine.
   */
  suspend operator fun invoke() {
    model.setConnectionPaused(api, row, false)
  }
}
