/*
 * Saves the chosen cloud session through placeAttempt while busy is set. On success it says so and
 * then rereads the cloud panel. A Failed result puts its message in said, but a failed re-read
 * writes to failure instead. Thrown exceptions post a generic message while the coroutine is
 * active and are then rethrown. The finally block clears busy on every path.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.CloudPanel
import ai.selrira.chief.client.places.agentsPlace
import ai.selrira.chief.client.places.setCloudSession
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.places.PlaceRead
import ai.selrira.chief.places.placeAttempt

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.isActive

suspend fun saveCloudSession(busy: MutableState<Boolean>, said: MutableState<String?>, api: ChiefApi, chosen: String?, failure: MutableState<String?>, cloud: MutableState<CloudPanel?>) {
    busy.value = true
    try {
        // Only failures of the attempt itself are reported; errors while showing the result just end the busy state.
        val read = try {
            try {
                // chosen may be null; it is passed to setCloudSession as it is.
                placeAttempt { api.agentsPlace.setCloudSession(chosen) }
            } catch (cause: Throwable) {
                if (Boundary.fails(cause)) {
                    try {
                        if (coroutineContext.isActive) {
                            said.value = ChiefError.wentWrong().message
                        }
                    } catch (inner: Throwable) {
                        // Errors from posting the message are dropped only when Boundary.contains
                        // accepts them.
                        if (!Boundary.contains(inner)) throw inner
                    }
                }
                throw cause
            }
        } catch (cause: CancellationException) {
            // An active coroutine here means the cancellation came from inside the attempt, so it
            // is reported too.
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
            is PlaceRead.Got -> {
                said.value = "Saved the session."
                // force = true skips readPlace's early return for a panel already held, so the
                // saved session shows up. The re-read runs before the finally block, so busy stays
                // set until it ends.
                readPlace(failure, api, cloud, force = true)
            }
            is PlaceRead.Failed -> said.value = read.error.message
        }
    } finally {
        // This also runs on a rethrow, so busy is never left set.
        busy.value = false
    }
}
