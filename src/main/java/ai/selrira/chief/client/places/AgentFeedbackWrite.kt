package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonObject

/**
 * One write of feedback to an agent: give new words, revise a piece at the revision it was read
 * at, or withdraw it. [requestId] keys the write, so a repeat is taken once.
 */
class AgentFeedbackWrite(
    val agentId: String,
    val operation: Operation,
    val feedbackId: String? = null,
    val text: String? = null,
    val example: String? = null,
    val runId: String? = null,
    val itemId: String? = null,
    val expectedRevision: Int? = null,
    val requestId: String,
) {
    init {
        pre(operation == Operation.GIVE || feedbackId != null) { "a revision or withdrawal names its feedback" }
        pre(operation == Operation.WITHDRAW || !text.isNullOrEmpty()) { "feedback has words" }
    }

    /** What the write does; [raw] is the `operation` chief_agent_feedback takes. */
    enum class Operation(val raw: String) {
        GIVE("give"),
        REVISE("revise"),
        WITHDRAW("withdraw"),
    }

    /** The tool's input. */
    fun json(): JsonObject = ChiefJson.objectOf(
        "agent" to agentId,
        "operation" to operation.raw,
        "feedbackId" to feedbackId,
        "text" to text,
        "example" to example,
        "runId" to runId,
        "itemId" to itemId,
        "expectedRevision" to expectedRevision,
        "idempotencyKey" to requestId,
    )
}
