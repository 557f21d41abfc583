/*
 * Waits, clears the draft retry job, then calls draftChanged with an empty set while sync is
 * current, following and unpaused.
 */
package ai.selrira.chief.places.chat

import kotlinx.coroutines.delay

internal suspend fun ChatThread.retrySync(
    wait: Long,
    owner: ChatModel,
    reader: Long,
    discussion: String,
    replies: ChatThread.Composer,
) {
    delay(wait)
    draftRetryJob = null
    if (
        syncCurrent(owner, reader, discussion, replies) &&
        following &&
        !owner.paused
    ) draftChanged(emptySet())
}
