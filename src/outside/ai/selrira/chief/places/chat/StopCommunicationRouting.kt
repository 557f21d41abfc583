/*
 * Suspends while the thread stops routing replies for the given communication.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ThreadCommunication

private suspend fun stopCommunicationRouting(
    thread: ChatThread,
    communication: ThreadCommunication,
) {
    thread.stopReplyRouting(communication)
}
