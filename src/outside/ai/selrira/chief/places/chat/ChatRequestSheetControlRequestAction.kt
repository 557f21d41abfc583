/*
 * A suspend action that approves a request message as working.answerAs.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ThreadWorking

private class ChatRequestSheetControlRequestAction(
    private val thread: ChatThread,
    private val messageId: String,
    private val working: ThreadWorking,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        // It is the same call as the answer action, except that alsoAnswerOthers is set to true.
        thread.controlRequest(
            messageId,
            approve = true,
            answerAs = working.answerAs,
            alsoAnswerOthers = true,
        )
    }
}
