/*
 * Fetches decisions for a memory page message and hands them to the host, or null on any failure.
 * A conflict or unauthorized error re-reads the map, but only while the host still shows that
 * revision. The message's entry in reads is removed on every exit, whether the fetch succeeds,
 * fails or is cancelled.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.memoryMap
import ai.selrira.chief.contract.Boundary
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive

internal suspend fun sendDecisions(
	reads: MutableMap<MemoryPageMessage, Job>,
	message: MemoryPageMessage,
	host: MemoryMapHost,
	api: ChiefApi,
	spaceId: String?,
	readMap: suspend () -> Unit,
) {
	// Captured up front so the catch blocks can check whether the calling coroutine is still
	// active.
	val context = currentCoroutineContext()
	try {
		val decisions = message as MemoryPageMessage.Decisions
		try {
			val response = api.memoryMap.decisions(decisions.scope, decisions.revision, spaceId)
			host.decisions(decisions, response)
		} catch (error: ChiefError) {
			host.decisions(decisions, null)
			// An error for a revision the host no longer shows is dropped without a re-read.
			if (
				host.shows(decisions.revision) &&
				error.code in setOf(ChiefError.Code.CONFLICT, ChiefError.Code.UNAUTHORIZED)
			) {
				readMap()
			}
		}
	} catch (error: Throwable) {
		// Every failure passes the boundary check first; a cancellation then clears the decisions again
		try {
			if (Boundary.fails(error)) {
				try {
					if (context.isActive) host.decisions(message as MemoryPageMessage.Decisions, null)
				} catch (inner: Throwable) {
					if (!Boundary.contains(inner)) throw inner
				}
			}
			throw error
		} catch (cancellation: CancellationException) {
			if (context.isActive) {
				try {
					host.decisions(message as MemoryPageMessage.Decisions, null)
				} catch (inner: Throwable) {
					if (!Boundary.contains(inner)) throw inner
				}
			}
			throw cancellation
		}
	} finally {
		reads.remove(message)
	}
}
