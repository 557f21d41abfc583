/*
 * A suspend action that asks the chat thread to clear every waiting request.
 */
package ai.selrira.chief.places.chat

 private class ChatRequestSheetClearAllWaitingAction(
    private val thread: ChatThread,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        thread.clearAllWaiting()
    }
}
