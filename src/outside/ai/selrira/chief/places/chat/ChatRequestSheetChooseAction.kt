/*
 * A suspend action that calls chooseRequestTask for one message with a null task id.
 */
package ai.selrira.chief.places.chat

private class ChatRequestSheetChooseAction(
    private val thread: ChatThread,
    private val messageId: String,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        thread.chooseRequestTask(messageId, null)
    }
}
