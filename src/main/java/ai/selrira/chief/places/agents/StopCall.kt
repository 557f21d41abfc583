/*
 * Cancels an agent run with a fixed reason and returns the caller's words afterwards.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentRun
import ai.selrira.chief.client.places.agentsPlace
import ai.selrira.chief.client.places.cancel

suspend fun stopCall(api: ChiefApi, run: AgentRun, words: String): String {
    // The reason text is the same for every stop; words is not sent, only returned.
    api.agentsPlace.cancel(run.id, why = "Stopped from the Chief app")
    return words
}
