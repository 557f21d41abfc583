/*
 * Coroutine body that writes the clock's current time into a Compose state once a second until its
 * scope is cancelled, and writes null when there is no clock.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.WorkProgressClock

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Refreshes the shown time once a second. */
private class QuietClockTicker(
    private val clock: WorkProgressClock?,
    private val now: MutableState<Long?>,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        while (true) {
            now.value = clock?.now()
            delay(1000L)
        }
    }
}
