/*
 * Fetches the private reply identity for a delivery's message into Compose state, and reports
 * failures through a separate error state.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.ThreadCommunication
import androidx.compose.runtime.MutableState

private suspend fun resolveReplyIdentity(
    thread: ChatThread,
    delivery: ThreadCommunication.Delivery,
    identity: MutableState<List<*>?>,
    error: MutableState<String?>,
) {
    try {
        identity.value = thread.privateReplyIdentity(delivery.messageId)
        // Clears any earlier error only after a fetch succeeds.
        error.value = null
    } catch (e: ChiefError) {
        error.value = e.message
    }
}
