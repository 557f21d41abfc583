package ai.selrira.chief.client.places

/**
 * Who's listening in one chat: its mode and status, with a count and its followers.
 */
data class ChatListeningState(
    val mode: String,
    val status: String,
    val count: Int,
    val followers: List<ChatListeningFollower>,
)
