package ai.selrira.chief.places.chat

/**
 * A chat row being dragged in the sidebar, together with its row [key].
 */
internal data class SidebarDrag(val chat: ChatModel, val key: String)
