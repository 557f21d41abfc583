/*
 * Switches the model's sidebar sheet to notifications for this row's conversation.
 */
package ai.selrira.chief.places.chat

class OpenNotificationsSheet(
    private val chat: ChatModel,
    private val row: SidebarRow,
) {
    suspend operator fun invoke() {
        // Throws NullPointerException when conversationId is null.
        chat.setSidebarSheet(ChatModel.SidebarSheet.Notifications(row.conversationId!!))
    }
}
