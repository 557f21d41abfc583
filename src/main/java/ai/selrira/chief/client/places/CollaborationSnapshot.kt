package ai.selrira.chief.client.places

/** One board moment: the rows, and whether they arrived complete. */
data class CollaborationSnapshot(
    val rows: List<CollaborationParticipant>,
    val complete: Boolean,
    /** Whether older rows exist beyond these. */
    val older: Boolean = false,
)
