package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ConversationWork
import ai.selrira.chief.client.places.WorkElsewhere

/** Moves a lost unit to the other device, passing its id and label. */
private class ChatWorkLostMove(
    private val thread: ChatThread,
    private val work: ConversationWork,
    private val elsewhere: WorkElsewhere,
) {
	/**
	 * Reads deviceId and label when invoked, not when constructed, then passes both to moveWork.
	 */
	suspend operator fun invoke() {
		val deviceId = elsewhere.deviceId
		val label = elsewhere.label
		thread.moveWork(work, deviceId, label)
	}
}
