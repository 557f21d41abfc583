/*
 * Bundles the thread's sharing retry for one work item as a suspend callable.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ConversationWork

class RetrySharingBlock(private val thread: ChatThread, private val work: ConversationWork) {
    suspend operator fun invoke() {
        thread.retrySharing(work)
    }
}
