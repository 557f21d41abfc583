package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ConversationWork

/**
 * The pinned bar's stop action: stops our own work directly, otherwise
 * asks for it to be stopped.
 */
private class ChatWorkPinnedAct(
    private val mine: Boolean,
    private val thread: ChatThread,
    private val work: ConversationWork,
) {
	/**
	 * mine is fixed at construction, so later ownership changes never switch the action.
	 */
	suspend operator fun invoke() {
		if (mine) thread.stopWork(work)
		else thread.stopAsked(work)
	}
}
