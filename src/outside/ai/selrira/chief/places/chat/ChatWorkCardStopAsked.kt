package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ConversationWork

/** Asks for the work unit to be stopped through `ChatThread.stopAsked`. */
private class ChatWorkCardStopAsked(
    private val thread: ChatThread,
    private val work: ConversationWork,
) {
	/**
	 * Only asks for a stop; this path never calls stopWork itself.
	 */
	suspend operator fun invoke() {
		thread.stopAsked(work)
	}
}
