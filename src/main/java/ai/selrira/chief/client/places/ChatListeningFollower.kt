package ai.selrira.chief.client.places

/** One follower of a shared conversation and their participation mode. */
data class ChatListeningFollower(
    val userId: String,
    val name: String,
    val mode: String,
)
