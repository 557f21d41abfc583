/*
 * Packages one access change as a POST command and builds its JSON request body from the agent,
 * mutation key, journey id and server review token.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefJson

class AgentAccessWrite(
    val agentId: String,
    val key: String,
    val journeyId: String,
    private val review: String,
    val change: ComputerAccessChange,
) {
    /**
     * Copies everything except the journey id, so the mutation key and review token stay the same.
     */
    fun forJourney(id: String) = AgentAccessWrite(agentId, key, id, review, change)

    /**
     * Full also sends deviceId, harness and lasts, but the change's words are not sent.
     */
    fun body() = when (val target = change) {
        ComputerAccessChange.Restricted -> ChiefJson.objectOf(
            "access" to "restricted",
            "mutationKey" to key,
            "review" to review,
        )
        is ComputerAccessChange.Full -> ChiefJson.objectOf(
            "access" to "full",
            "mutationKey" to key,
            "review" to review,
            "deviceId" to target.computer,
            "harness" to target.harness,
            "lasts" to target.lasts,
        )
    }
}
