package ai.selrira.chief.places.keys

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.KeySummary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * `detailsFound` — fetches the key of every summary in parallel on the IO
 * dispatcher. A [ChiefError] for one summary gives its handle with a null key
 * rather than throwing.
 */
internal suspend fun CoroutineScope.detailsFound(
    summaries: List<KeySummary>,
    model: KeysModel,
) = summaries.map { summary ->
    async(Dispatchers.IO) {
        // The catch sits inside each async, so one ChiefError leaves the other fetches and
        // awaitAll running. Other exceptions still propagate.
        try {
            val slug = summary.handle
            slug to model.api.keys.key(slug).key
        } catch (_: ChiefError) {
            summary.handle to null
        }
    }
}.awaitAll()
