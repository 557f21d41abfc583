package ai.selrira.chief.places.chat

/**
 * An archive write for one chat row: the row and its space, whether it archives (`true`) or restores,
 * and the write's `operationId` and `expectedVersion`.
 */
data class SidebarArchiveWrite(
    val rowKey: String?,
    val spaceId: String?,
    val archived: Boolean,
    val operationId: String?,
    val expectedVersion: String?,
)
