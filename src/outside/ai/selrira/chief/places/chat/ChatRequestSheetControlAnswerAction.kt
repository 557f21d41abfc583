/*
 * A suspend action that approves one request message and answers as working.answerAs.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ThreadWorking

 private class ChatRequestSheetControlAnswerAction(
    private val thread: ChatThread,
    private val messageId: String,
    private val working: ThreadWorking,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        // alsoAnswerOthers is not passed here, so it keeps its default, unlike the request action.
        thread.controlRequest(
            messageId,
            approve = true,
            answerAs = working.answerAs,
        )
    }
}
