package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.Card
import ai.selrira.chief.client.places.NotUsefulReason

import androidx.compose.runtime.MutableState

/** Send a not-useful reason with the extra words. */
internal suspend fun notUsefulSend(
    model: ChatModel,
    card: Card,
    reason: NotUsefulReason,
    words: MutableState<String>,
) {
    // The words are read when the send runs, so the latest typed text goes out.
    model.notUseful(card, reason, words.value)
}
