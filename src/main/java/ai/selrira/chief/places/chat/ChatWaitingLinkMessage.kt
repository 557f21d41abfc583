package ai.selrira.chief.places.chat

/**
 * Sends the message as a control request not addressed to the presenter.
 */
suspend fun chatWaitingLinkMessage(thread: ChatThread, message: String) {
    // addressedToThreadId and autonomyCycleFlag are omitted, so their defaults apply.
    thread.controlRequest(message, approve = false)
}
