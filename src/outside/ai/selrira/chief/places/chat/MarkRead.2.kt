/*
 * Wraps marking one sidebar row as read as a suspend callable that passes the whole row to
 * ChatModel.
 */
package ai.selrira.chief.places.chat

/**
 * Files: ChatSidebar.kt
 * Functions: SidebarRowMenu(...)
 */
private class MarkRead(
    private val chat: ChatModel,
    private val row: SidebarRow,
) : suspend () -> Unit {
    override suspend fun invoke() = chat.markRead(row)
}
