package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ConversationWork

/** Stops the work unit through `ChatThread.stopWork`. */
private class ChatWorkCardStopWork(
    private val thread: ChatThread,
    private val work: ConversationWork,
) {
	/**
	 * Suspends until stopWork returns; any exception from it reaches the caller.
	 */
	suspend operator fun invoke() {
		thread.stopWork(work)
	}
}
