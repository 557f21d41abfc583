/*
 * Retries interrupted work using the retry's work id and turn id.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ThreadChiefRouting

internal suspend fun retryInterruptedWork(
  thread: ChatThread,
  retry: ThreadChiefRouting.Interruption.Retry,
) {
  thread.retryWork(retry.workId, retry.turnId)
}
