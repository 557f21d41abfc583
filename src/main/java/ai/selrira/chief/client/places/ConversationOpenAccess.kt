package ai.selrira.chief.client.places

/** How a conversation is read: live, or from the retained copy. */
enum class ConversationOpenAccess(val wire: String) {
    LIVE("live"),
    RETAINED("retained");
}
