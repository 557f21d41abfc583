package ai.selrira.chief.client.places

/** Whose a conversation is: your own, shared with you, or a space. */
enum class ConversationKind(val raw: String) {
    OWN("own"),
    SHARED("shared"),
    SPACE("space");
}
