/*
 * Repeats waiting and refreshing until the connection ends or the error clears.
 */
package ai.selrira.chief.places.chat

import android.os.SystemClock

import kotlin.jvm.internal.Ref
import kotlin.math.max

import kotlinx.coroutines.delay

// Retries while the directory error stays transient, doubling the wait up to 30 s.
internal suspend fun ChatModel.retryDirectoryWithBackoff(connection: Int, delayMs: Ref.LongRef) {
    while (active(connection) && directoryReadError?.isTransient == true) {
        // Waits the longer of backoff and time until directoryRetryNotBefore, e.g. 2000 vs 5000
        // gives 5000.
        delay(max(delayMs.element, directoryRetryNotBefore - SystemClock.elapsedRealtime()).coerceAtMost(30_000L))
        if (!active(connection) || directoryReadError?.isTransient != true) break
        // If not-before moved later, loop without refreshing or doubling.
        if (directoryRetryNotBefore <= SystemClock.elapsedRealtime()) {
            refresh()
            delayMs.element = (delayMs.element * 2).coerceAtMost(30_000L)
        }
    }
}
