package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ConversationWork

/** Retries the lost unit for the given turn, with the third argument set to true. */
private class ChatWorkLostRetryForce(
    private val thread: ChatThread,
    private val work: ConversationWork,
    private val turn: Long,
) {
	/**
	 * Same call as the default retry, except the third argument is true.
	 */
	suspend operator fun invoke() {
		thread.retryWork(work.id, turn, true)
	}
}
