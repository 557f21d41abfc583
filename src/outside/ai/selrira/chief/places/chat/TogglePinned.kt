/*
 * Suspend callable that sets the key's pinned flag to the opposite of row.pinned, read from the
 * captured row when invoked.
 */
package ai.selrira.chief.places.chat

/**
 * Files: ChatSidebar.kt
 * Functions: SidebarRowMenu(...)
 */
private class TogglePinned(
    private val chat: ChatModel,
    private val key: String,
    private val row: SidebarRow,
) : suspend () -> Unit {
    override suspend fun invoke() = chat.setPinned(key, !row.pinned)
}
