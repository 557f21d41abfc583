package ai.selrira.chief.client.places

/**
 * The outcome of a takeaway operation: the server's status, the refusal reason if
 * any, and whether the request was a duplicate.
 */
class TakeawayOutcome(
    val status: String?,
    val refused: String?,
    val duplicate: Boolean,
)
