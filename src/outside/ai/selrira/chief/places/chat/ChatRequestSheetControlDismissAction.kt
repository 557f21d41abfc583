/*
 * A suspend action that declines one request message by calling controlRequest with approve set to
 * false and answerAs left at its default.
 */
package ai.selrira.chief.places.chat

 private class ChatRequestSheetControlDismissAction(
    private val thread: ChatThread,
    private val messageId: String,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        thread.controlRequest(messageId, approve = false)
    }
}
