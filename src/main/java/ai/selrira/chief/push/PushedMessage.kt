package ai.selrira.chief.push

/** The message a MESSAGE push names, for the account and server it came to. */
class PushedMessage(
    val accountId: String,
    val origin: String,
    val conversationId: String,
    val discussionId: String?,
    val messageId: String,
    /** The shared conversation the message answers in, if any. */
    val parentMessageId: String?,
)
