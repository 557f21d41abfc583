/*
 * Suspend callable that opens the sidebar's new-group sheet by passing the stored key to
 * setSidebarSheet as a NewGroup sheet.
 */
package ai.selrira.chief.places.chat

/**
 * Files: ChatSidebar.kt
 * Functions: SidebarRowMenu(...)
 */
private class OpenNewGroupSheet(
    private val chat: ChatModel,
    private val key: String,
) : suspend () -> Unit {
    override suspend fun invoke() {
        chat.setSidebarSheet(ChatModel.SidebarSheet.NewGroup(key))
    }
}
