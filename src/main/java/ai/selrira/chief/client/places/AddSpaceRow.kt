package ai.selrira.chief.client.places

/** A Space row in the list. */
data class AddSpaceRow(
    val spaceId: String,
    val name: String,
    val with: String,
    /** What it is doing, or null. */
    val active: String?,
    val line: String,
    val given: Boolean,
)
