package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.Card

import androidx.compose.runtime.MutableState

/** Send a question row's answer with the typed words. */
internal suspend fun questionRowAnswer(
    model: ChatModel,
    card: Card,
    words: MutableState<String>,
) {
    // Sends whatever words holds at call time, empty text included.
    model.answer(card, words.value)
}
