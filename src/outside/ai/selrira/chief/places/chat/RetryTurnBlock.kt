/*
 * Bundles a retry of one work item at a given turn as a suspend callable.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ConversationWork

class RetryTurnBlock(private val thread: ChatThread, private val work: ConversationWork, private val turn: Long) {
    suspend operator fun invoke() {
        thread.retryWork(work.id, turn)
    }
}
