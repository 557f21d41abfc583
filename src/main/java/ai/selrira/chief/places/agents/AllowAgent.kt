/*
 * Sends the allow-or-deny decision, then builds words from the returned registration's agent name.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentAllowDecision
import ai.selrira.chief.client.places.AgentAllowed
import ai.selrira.chief.client.places.agentsPlace
import ai.selrira.chief.client.places.allow

/** Answer an agent's request to connect: allow or deny, with words either way. */
suspend fun allowAgent(api: ChiefApi, decision: AgentAllowDecision): Pair<AgentAllowed, String> {
    val result = api.agentsPlace.allow(decision)
    val words = buildString {
        append(result.registration.agentName)
        // The ending follows the request's allow flag, not any field of the result.
        append(if (decision.allow) " is connected as soon as it checks back, which it does on its own. Revoke it any time here." else " was not connected.")
    }
    return result to words
}
