/*
 * A suspend action that picks a task for one request message, passing the chosen task's own
 * messageId to the thread.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ThreadWorking

private class ChatRequestSheetChooseTaskAction(
    private val thread: ChatThread,
    private val messageId: String,
    private val task: ThreadWorking.Choice.Task,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        thread.chooseRequestTask(messageId, task.messageId)
    }
}
