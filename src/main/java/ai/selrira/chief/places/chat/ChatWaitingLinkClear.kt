/*
 * Delegates clearing the thread's waiting state to ChatThread.clearAllWaiting, suspending until
 * that call returns.
 */
package ai.selrira.chief.places.chat

suspend fun chatWaitingLinkClear(thread: ChatThread) {
    thread.clearAllWaiting()
}
