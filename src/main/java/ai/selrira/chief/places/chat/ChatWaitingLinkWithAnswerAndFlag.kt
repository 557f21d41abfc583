package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ThreadWorking

/**
 * Sends the message as a control request addressed to the presenter,
 * answering as the working item's thread, with the autonomy cycle flag set.
 */
suspend fun chatWaitingLinkWithAnswerAndFlag(
    thread: ChatThread,
    message: String,
    w: ThreadWorking,
) {
    // Differs from chatWaitingLinkWithAnswer only by autonomyCycleFlag; keep the other arguments
    // in step.
    thread.controlRequest(
        message,
        approve = true,
        answerAs = w.answerAs,
        alsoAnswerOthers = true,
    )
}
