package ai.selrira.chief.client.places

/**
 * Undoing what the agent just did: whether it was [reversed], and an optional [note].
 */
class AgentUndo(
    val reversed: Boolean,
    val note: String?,
)
