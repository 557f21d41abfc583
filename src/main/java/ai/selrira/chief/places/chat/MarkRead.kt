package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefApi

/** Mark a single key read. */
suspend fun ChiefApi.markRead(key: String) {
    // Wraps the single key in a one-element list for the batch call.
    directory.markRead(listOf(key))
}
