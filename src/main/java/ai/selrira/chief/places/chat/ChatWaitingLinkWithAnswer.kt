package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ThreadWorking

/**
 * Sends the message as a control request addressed to the presenter,
 * answering as the thread the working item comes from.
 */
suspend fun chatWaitingLinkWithAnswer(
    thread: ChatThread,
    message: String,
    w: ThreadWorking,
) {
    // autonomyCycleFlag is omitted, so its default applies; the flagged variant sets it.
    thread.controlRequest(message, approve = true, answerAs = w.answerAs)
}
