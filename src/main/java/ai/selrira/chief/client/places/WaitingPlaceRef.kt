package ai.selrira.chief.client.places

/** Where a waiting item belongs in the app: a conversation, a discussion in it, and its sidebar row. */
class WaitingPlaceRef(
    val conversationId: String,
    val discussionId: String?,
    val rowKey: String?,
)
