package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.SystemAgentChoice
import ai.selrira.chief.client.places.SystemKey

/**
 * Joins the system's chosen agents. On success the "done" page replaces this one;
 * on failure the page stays.
 */
class JoinSystem(
  private val model: AgentsModel,
  private val api: ChiefApi,
  private val key: SystemKey,
  private val choices: List<SystemAgentChoice>,
  private val keyId: String,
) {
  suspend fun run() {
    // A null result means the join failed, so this returns early and the page stays.
    model.joinSystem(api, key, choices) ?: return
    model.replaceTop(AgentsRoute.SystemDone(keyId))
  }
}
