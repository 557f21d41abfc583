package ai.selrira.chief.places.chat

import ai.selrira.chief.client.WorkProgressClock
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Updates `now` from the clock once a second. */
suspend fun chatRequestNowTicker(clock: WorkProgressClock?, now: MutableState<Long?>) {
    // Loops until cancelled at delay; a null clock sets now to null.
    while (true) {
        now.value = clock?.now()
        delay(1000)
    }
}
