package ai.selrira.chief.client.places

/** The sessions a message can be sent to. */
data class ChatRecipientList(
    val sessions: List<ChatRecipient>,
    /** An optional note about memory. */
    val memoryNote: String?,
)
