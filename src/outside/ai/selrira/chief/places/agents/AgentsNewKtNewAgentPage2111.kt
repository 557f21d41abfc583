/*
 * Asks the add-agent flow for its choices, passing null, and returns the result.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AddAgentApi

internal class `AgentsNewKtNewAgentPage2111`(private val `$flow`: AddAgentApi) {
  public suspend operator fun invoke() =
    `$flow`.choices(null)
}
