package ai.selrira.chief.client.places

/** One titled group of the Waiting Room. */
class WaitingGroup(
    val id: String,
    val title: String,
    val items: List<WaitingItem>,
    val note: String?,
    val folds: List<WaitingFold>,
)
