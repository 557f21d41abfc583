package ai.selrira.chief.client.places

/** One work item, with its log and whatever card it is waiting on. */
data class BoardItemDetail(
    val item: BoardItem,
    val log: RunLog?,
    val card: BoardAsk?,
    val setupReviewId: String?,
)
