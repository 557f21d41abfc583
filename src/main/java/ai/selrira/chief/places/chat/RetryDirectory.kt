/*
 * Runs the backoff loop via keepGoing from a 2 s wait.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.contract.keepGoing

import kotlin.jvm.internal.Ref

internal suspend fun ChatModel.retryDirectory(serial: Long, connection: Int) {
    try {
        val delayMs = Ref.LongRef().apply { element = 2_000L }
        keepGoing { retryDirectoryWithBackoff(connection, delayMs) }
    } finally {
        // Only the retry whose serial is still current clears the job.
        if (serial == directoryRetrySerial) directoryRetryJob = null
    }
}
