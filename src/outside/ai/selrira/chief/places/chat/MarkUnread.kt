/*
 * Wraps marking a row's conversation unread as a suspend callable.
 */
package ai.selrira.chief.places.chat

/**
 * Files: ChatSidebar.kt
 * Functions: SidebarRowMenu(...)
 */
private class MarkUnread(
    private val chat: ChatModel,
    private val row: SidebarRow,
) : suspend () -> Unit {
    /**
     * The !! throws NullPointerException when conversationId is null, so this needs a row that has
     * one.
     */
    override suspend fun invoke() = chat.markUnread(row.conversationId!!)
}
