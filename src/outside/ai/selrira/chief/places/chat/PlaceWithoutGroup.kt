/*
 * Suspend callable that places the keyed item through ChatModel, passing null as the group id.
 */
package ai.selrira.chief.places.chat

/**
 * Files: ChatSidebar.kt
 * Functions: SidebarRowMenu(...)
 */
private class PlaceWithoutGroup(
    private val chat: ChatModel,
    private val key: String,
) : suspend () -> Unit {
    override suspend fun invoke() = chat.place(key, null)
}
