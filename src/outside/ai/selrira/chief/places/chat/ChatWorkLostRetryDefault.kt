package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ConversationWork

/** Retries the lost unit for the given turn, with the default third argument. */
private class ChatWorkLostRetryDefault(
    private val thread: ChatThread,
    private val work: ConversationWork,
    private val turn: Long,
) {
	/**
	 * Omits the third argument, so retryWork's default for it applies.
	 */
	suspend operator fun invoke() {
		thread.retryWork(work.id, turn)
	}
}
