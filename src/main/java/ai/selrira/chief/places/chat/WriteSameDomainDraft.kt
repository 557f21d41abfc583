/*
 * Sends the text under the draft through the chat model, then clears the sending flag.
 */
package ai.selrira.chief.places.chat

import androidx.compose.runtime.MutableState

suspend fun writeSameDomainDraft(
    model: ChatModel,
    draft: ChatSameDomainDraft,
    text: String,
    sending: MutableState<Boolean>,
) {
    try {
        model.writeSameDomain(draft, text)
    } finally {
        // This runs even when the write throws, so the flag is reset on failure too.
        sending.value = false
    }
}
