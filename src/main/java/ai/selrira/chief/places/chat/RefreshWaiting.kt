package ai.selrira.chief.places.chat

@JvmInline
private value class RefreshWaiting(private val chat: ChatModel) {
    /**
     * Holds only the model, so each call refreshes whatever that model holds now.
     */
    suspend operator fun invoke() = chat.refresh()
}
