package ai.selrira.chief.client.places

/**
 * Who is here, and who is worth bringing.
 */
data class ChatRoster(
    val participants: List<ChatParticipant>,
    val bring: List<ChatBringable>,
)
