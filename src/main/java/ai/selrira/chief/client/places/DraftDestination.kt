package ai.selrira.chief.client.places

/** Where a draft program would go. */
data class DraftDestination(
    val root: String?,
    val title: String,
    val revision: String,
    val clearReplyRequired: Boolean,
)
