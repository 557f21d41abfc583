package ai.selrira.chief.places.chat

/**
 * Holds a thread plus the origin thread it came from, that origin's title, and an owner id.
 */
internal class ChatPrivateWork(
    val thread: ChatThread,
    val origin: ChatThread,
    val originTitle: String,
    val ownerId: String,
)
