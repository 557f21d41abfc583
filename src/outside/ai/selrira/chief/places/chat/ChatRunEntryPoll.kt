package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.AgentRunDetail
import ai.selrira.chief.client.places.ThreadRunEntry
import ai.selrira.chief.client.places.agentsPlace
import ai.selrira.chief.client.places.showRunLive
import ai.selrira.chief.places.placeAttempt
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Poll an open run every five seconds, backing off to five minutes on
 * repeated failures, and stop on its own once the run closes or is gone.
 */
private class ChatRunEntryPoll(
	private val failures: Ref.IntRef,
	private val client: ChiefApi,
	private val entry: ThreadRunEntry,
	private val detailState: MutableState<AgentRunDetail?>,
	private val goneState: MutableState<Boolean>,
) {
	suspend fun CoroutineScope.poll() {
		var read = placeAttempt { client.agentsPlace.showRunLive(entry.cycleId) }
		while (true) {
			val next = read.value
			if (next != null) {
				// A success resets the backoff, so the next wait is back to five seconds.
				failures.element = 0
				detailState.value = next
				// The closed run's detail is stored before stopping, so its final state still
				// shows.
				if (!next.run.isOpen) return
			} else {
				// Only NOT_FOUND ends polling; every other failure is retried with a longer wait.
				if (read.failure?.code == ChiefError.Code.NOT_FOUND) {
					goneState.value = true
					return
				}
				failures.element++
			}
			// With no failures the wait is 5 s, and each failure doubles it: one gives 10 s, five
			// give 160 s. Six or more would give 320 s, so the cap holds it at 300 s.
			delay(
				minOf(
					5000L shl minOf(failures.element, 6),
					300000L,
				),
			)
			read = placeAttempt { client.agentsPlace.showRunLive(entry.cycleId) }
		}
	}
}
