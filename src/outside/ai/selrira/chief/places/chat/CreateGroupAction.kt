/*
 * Asks the chat model to create a group with the given name and the sheet's placing.
 */
package ai.selrira.chief.places.chat

class CreateGroupAction(
    private val chat: ChatModel,
    private val name: String,
    private val sheet: ChatModel.SidebarSheet,
) {
    suspend operator fun invoke() {
        // The sheet must be a NewGroup, or the cast throws ClassCastException before any group is
        // created.
        chat.createGroup(
            name,
            (sheet as ChatModel.SidebarSheet.NewGroup).placing,
        )
    }
}
