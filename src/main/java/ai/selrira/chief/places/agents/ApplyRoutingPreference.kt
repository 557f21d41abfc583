/*
 * Runs removeRoutingPreference for one preference through placeAttempt while busy is set, then
 * stores the returned list in routing or the error text in said. Exceptions thrown out of the
 * attempt are still rethrown, after a generic message is posted if the coroutine is active. The
 * finally block clears busy on every path.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.RoutingPreference
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.places.PlaceRead
import ai.selrira.chief.places.placeAttempt

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.isActive

suspend fun applyRoutingPreference(busy: MutableState<Boolean>, said: MutableState<String?>, api: ChiefApi, preference: RoutingPreference, routing: MutableState<List<RoutingPreference>?>) {
    busy.value = true
    try {
        // Only failures of the attempt itself are reported; errors while showing the result just end the busy state.
        val read = try {
            try {
                placeAttempt { removeRoutingPreference(api, preference) }
            } catch (cause: Throwable) {
                if (Boundary.fails(cause)) {
                    try {
                        // The generic message is posted only while this coroutine is active, so a
                        // cancelled caller gets no stale text.
                        if (coroutineContext.isActive) {
                            said.value = ChiefError.wentWrong().message
                        }
                    } catch (inner: Throwable) {
                        // An error from posting the message is dropped only when Boundary.contains
                        // accepts it; otherwise it escapes in place of cause.
                        if (!Boundary.contains(inner)) throw inner
                    }
                }
                throw cause
            }
        } catch (cause: CancellationException) {
            // If the coroutine is still active, this CancellationException did not come from
            // cancelling this job, so it is reported before being rethrown.
            if (coroutineContext.isActive) {
                try {
                    said.value = ChiefError.wentWrong().message
                } catch (inner: Throwable) {
                    if (!Boundary.contains(inner)) throw inner
                }
            }
            throw cause
        }
        when (read) {
            is PlaceRead.Got -> routing.value = read.got
            is PlaceRead.Failed -> said.value = read.error.message
        }
    } finally {
        // This also runs on a rethrow, so busy is never left set.
        busy.value = false
    }
}
