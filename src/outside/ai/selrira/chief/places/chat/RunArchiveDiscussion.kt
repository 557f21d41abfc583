/*
 * Forwards all four arguments unchanged to archiveDiscussion and suspends until it returns.
 */
package ai.selrira.chief.places.chat

/** Archives a discussion. */
suspend fun runArchiveDiscussion(chat: ChatModel, space: String, discussion: String, title: String) {
    archiveDiscussion(chat, space, discussion, title)
}
