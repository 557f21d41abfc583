package ai.selrira.chief.client.places

/**
 * A per-group contribution summary on the conversation.
 */
data class GroupContribution(
    val id: String,
    val name: String,
    val state: String,
)
