/*
 * Holds one agent's parsed computer-access review and turns a requested access change into a write
 * command. The command carries the server review token that matches the change.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import java.util.UUID

internal class AgentAccessReview(
    val agentId: String,
    val agentName: String,
    val machine: String?,
    val access: AgentComputerAccess,
    private val revision: Long,
    private val restrictedReview: String,
    val computers: List<AgentAccessComputer>,
) {
    /**
     * A Full change gets its token only when the computer id exists, offers the harness, and that
     * choice's words equal the change's words. Otherwise a CONFLICT error asks for a fresh review.
     * Each command gets a new random UUID as its key.
     */
    fun command(change: ComputerAccessChange, journeyId: String): AgentAccessWrite {
        val review = when (change) {
            ComputerAccessChange.Restricted -> restrictedReview
            is ComputerAccessChange.Full -> computers.firstOrNull { it.id == change.computer }
                ?.choices
                ?.get(change.harness)
                ?.takeIf { it.words == change.words }
                ?.review
                ?: throw ChiefError(ChiefError.Code.CONFLICT, message = "Review the current access choice before saving.")
        }
        return AgentAccessWrite(agentId, UUID.randomUUID().toString(), journeyId, review, change)
    }
}
