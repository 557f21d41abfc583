/*
 * Waits, clears the retry job, then refreshes live facts only if still connected, presented,
 * unpaused, online and on the same reader and epoch.
 */
package ai.selrira.chief.places.chat

import kotlinx.coroutines.delay

internal suspend fun ChatThread.retryFacts(wait: Long, owner: ChatModel, reader: Long, epoch: Long) {
    delay(wait)
    factsRetryJob = null
    if (
        connected(owner) &&
        !owner.paused &&
        owner.presents(this) &&
        owner.historyNetworkAvailable &&
        readerGeneration == reader &&
        historyPresentationEpoch == epoch
    ) refreshLiveFacts()
}
