package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ConversationWork
import androidx.compose.runtime.MutableState

// Parks the waiting work and waits for the resulting job to finish. `finally` stops the
// spinner however the job ends, including failure or cancellation.
private suspend fun awaitLaterAndSetPutting(
    chat: ChatModel, waits: List<ConversationWork>, putting: MutableState<Boolean>,
) {
    try {
        // Only waits for the job that later returns; joining it does not by itself cancel or
        // restart that job.
        chat.later(waits).join()
    } finally {
        // Writing this Compose state makes its readers recompose.
        putting.value = false
    }
}
