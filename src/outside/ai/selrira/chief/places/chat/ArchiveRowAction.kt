/*
 * Wraps archiving one sidebar row through ChatModel as a suspend callable that a menu can run
 * later.
 */
package ai.selrira.chief.places.chat

/**
 * Files: ChatSidebar.kt
 * Functions: SidebarRowMenu(...)
 */
private class ArchiveRowAction(
    private val chat: ChatModel,
    private val row: SidebarRow,
) : suspend () -> Unit {
    override suspend fun invoke() = chat.archive(row)
}
