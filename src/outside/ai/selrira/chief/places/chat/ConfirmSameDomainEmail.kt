/*
 * Confirms the Same Domain email, stores the result in sent and clears sending afterwards.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefError

import androidx.compose.runtime.MutableState

suspend fun confirmSameDomainEmail(
    chat: ChatModel,
    onConfirmError: (String?) -> Unit,
    sent: MutableState<String?>,
    sending: MutableState<Boolean>,
) {
    try {
        try {
            // A null sameDomainApi sets sent to null without making a call.
            sent.value = chat.sameDomainApi?.confirmEmail()
        } catch (e: ChiefError) {
            // Only ChiefError is reported, and sent stays unchanged; other exceptions still
            // propagate after sending is cleared.
            onConfirmError(e.message)
        }
    } finally {
        sending.value = false
    }
}
