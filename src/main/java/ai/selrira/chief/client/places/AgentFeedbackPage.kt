package ai.selrira.chief.client.places

/** A page of feedback, with the cursor to the next one. */
class AgentFeedbackPage(
    val feedback: List<AgentFeedback>,
    val hasMore: Boolean?,
    val nextCursor: String?,
)
