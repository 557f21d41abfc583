package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.SystemKey

/** Sets the system aside, then leaves the page. */
class JoinSystemAside(
  private val model: AgentsModel,
  private val api: ChiefApi,
  private val key: SystemKey,
) {
  suspend fun run() {
    model.setSystemAside(api, key)
    // This runs only after setSystemAside has returned; if that call throws, the page is not left.
    model.movedOn(null)
  }
}
