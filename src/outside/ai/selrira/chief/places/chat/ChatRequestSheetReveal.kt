package ai.selrira.chief.places.chat

/**
 * Reveals the message with the given id in the thread.
 */
internal suspend fun revealMessage(thread: ChatThread, tid: String) {
    // The id is passed through unchanged; no lookup happens here.
    thread.reveal(tid)
}
