/*
 * Gathers a cap's detail by launching five reads as async children of the caller's scope and
 * packing their results into one CapsModel.Detail.
 */
package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.CapsApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

// Starts every detail read at once, then awaits them in order.
suspend fun CoroutineScope.readDetailDetail(
	api: CapsApi,
	capId: String,
	live: Boolean,
	byLink: Boolean,
): CapsModel.Detail {
	// Uses are requested with a fixed limit of 25.
	val usesDeferred = async { CapsModel.attempt { api.uses(capId, limit = 25) } }
	val handingDeferred = async { handingOver(live, byLink, api, capId) }
	val pageDeferred = async { pagedAttempt(api, capId) }
	val runsDeferred = async { linkedAttempt(api, capId) }
	val suggestionsDeferred = async { CapsModel.attempt { api.suggestions(capId) } }
	// Awaiting in field order does not serialize the reads, which already run; the wait lasts as
	// long as the slowest.
	return CapsModel.Detail(
		uses = usesDeferred.await(),
		handOver = handingDeferred.await(),
		page = pageDeferred.await(),
		link = runsDeferred.await(),
		suggestions = suggestionsDeferred.await(),
	)
}
