/*
 * Suspend callable that places the keyed item into one directory group through ChatModel.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.DirectoryGroup

/**
 * Files: ChatSidebar.kt
 * Functions: SidebarRowMenu(...)
 */
private class PlaceInGroup(
    private val here: Boolean,
    private val chat: ChatModel,
    private val key: String,
    private val group: DirectoryGroup,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // When here is true, invoke does nothing and sends no place call; otherwise it passes the
        // key and the group's groupId.
        if (!here) chat.place(key, group.groupId)
    }
}
