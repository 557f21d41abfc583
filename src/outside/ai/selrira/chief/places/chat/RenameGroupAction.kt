/*
 * Renames the group held by the current RenameGroup sheet to the given name through the chat
 * model.
 */
package ai.selrira.chief.places.chat

class RenameGroupAction(
    private val chat: ChatModel,
    private val sheet: ChatModel.SidebarSheet,
    private val name: String,
) {
    suspend operator fun invoke() {
        // The sheet must be a RenameGroup, or the cast throws ClassCastException before any rename
        // happens.
        chat.renameGroup(
            (sheet as ChatModel.SidebarSheet.RenameGroup).group.groupId,
            name,
        )
    }
}
