/*
 * Waits, then retries a transient history failure while connected, unpaused, same reader, and
 * visible or presented.
 */
package ai.selrira.chief.places.chat

import kotlinx.coroutines.delay

internal suspend fun ChatThread.retryHistory(wait: Long, owner: ChatModel, reader: Long) {
    delay(wait)
    if (connected(owner) && !owner.paused && !loadGone && readerGeneration == reader && historyReadTransient && (visible || owner.presents(this))) retryLoad()
}
